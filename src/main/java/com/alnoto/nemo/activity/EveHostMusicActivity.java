package com.alnoto.nemo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.view.EveOnlineMusicLibrary;

/**
 * One ring list of the upload area, given by the extras mTitle and mCategory: "nemo_host" (the
 * local music one may upload) or "nemo_approval" (the user's uploads with their approval state).
 * The list is read again after an upload or a deletion ("update_upload_msg").
 */
public class EveHostMusicActivity extends EveBaseActivity {

	private EveOnlineMusicLibrary library;

	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			library.startQuery();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String category = getIntent().getStringExtra("mCategory");
		if ("nemo_approval".equals(category)) {
			library = new EveOnlineMusicLibrary(this, category,
					prefStore.getString(AppConfig.MEMBER_UUID_KEY, null), "check");
		} else {
			library = new EveOnlineMusicLibrary(this, category);
		}
		setContentView(library);
		setTitle(getIntent().getStringExtra("mTitle"));
		registerReceiver(uploadReceiver, new IntentFilter("update_upload_msg"));
		library.loadIfNeeded();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(uploadReceiver);
		super.onDestroy();
	}
}
