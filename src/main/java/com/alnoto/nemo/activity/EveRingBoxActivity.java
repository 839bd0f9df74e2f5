package com.alnoto.nemo.activity;

import android.os.Bundle;

import com.alnoto.nemo.R;
import com.alnoto.nemo.view.EveRingBoxView;

/**
 * 铃声盒: the rings that take turns as the ringtone after each call (EveRingBoxView with its list).
 */
public class EveRingBoxActivity extends EveBaseActivity {

	private EveRingBoxView ringBoxView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ringBoxView = new EveRingBoxView(this);
		setContentView(ringBoxView);
		setTitle(R.string.sub_tab_ringbox);
		ringBoxView.showListLoading();
		ringBoxView.init();
	}

	@Override
	protected void onDestroy() {
		ringBoxView.cancelSync();
		super.onDestroy();
	}
}
