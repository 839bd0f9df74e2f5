package com.alnoto.nemo.activity;

import android.os.Bundle;

import com.alnoto.nemo.view.EveRingTonePlugView;

/**
 * The ringtone picker (also answers android.intent.action.RINGTONE_PICKER): takes the
 * RingtoneManager.EXTRA_RINGTONE_* extras and returns EXTRA_RINGTONE_PICKED_URI once a ring is set.
 */
public class EveRingToneActivity extends EveBaseActivity {

	private EveRingTonePlugView plugView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		plugView = new EveRingTonePlugView(this);
		setContentView(plugView);
		plugView.loadRingtones();
	}

	@Override
	public void onBackPressed() {
		plugView.returnResult();
	}

	@Override
	protected void onDestroy() {
		plugView.release();
		super.onDestroy();
	}
}
