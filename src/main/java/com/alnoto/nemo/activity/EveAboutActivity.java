package com.alnoto.nemo.activity;

import android.os.Bundle;

import com.alnoto.nemo.view.EveAboutView;

/**
 * 关于: the app's name and version.
 */
public class EveAboutActivity extends EveBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new EveAboutView(this));
		setTitle("关于");
	}
}
