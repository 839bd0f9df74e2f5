package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.view.Window;

import com.alnoto.nemo.view.EveOnlineSearchView;

// Search screen: hot keywords, suggestions while typing, search -> EveOnlineListActivity.
public class EveOnlineSearchActivity extends EveBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// EveOnlineSearchView brings its own header with the back button
		requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(new EveOnlineSearchView(this));
	}
}
