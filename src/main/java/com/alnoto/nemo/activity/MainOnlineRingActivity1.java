/*
 * Same lifecycle skeleton as the other ring activity, built around EveMainOnlineView1 with a
 * different custom title layout. After content is set, the title text comes from a string
 * resource, and in the current view tree the back image is hidden while the search image is shown.
 * The exit broadcast receiver is registered in onCreate and removed in onDestroy. Resume forwards
 * to resumeTab, destroy calls refreshLibraries, and activity results are passed to super only when
 * they are RESULT_OK.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.view.EveMainOnlineView1;

public class MainOnlineRingActivity1 extends EveBaseActivity {
	public static final String PARENT_KEY = "parent";
	public static final int DEFAULT_REQUEST_CODE = 1;

	private EveMainOnlineView1 onlineView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppContext.smartBarEnabled) {
			this.enableFullscreenLayout();
			this.setActionBarMenuOnly(false);
		} else {
			this.requestFeature(Window.FEATURE_CUSTOM_TITLE);
			// Requested ahead of setContentView, since window features cannot be added afterward.
			this.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.custom_activity_title2);
		}

		onlineView = new EveMainOnlineView1(this, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT);
		this.setContentView(onlineView, layoutParams);
		AppContext.applySkin(this, onlineView);
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoto.nemo.ExitApp");
		// Paired with unregisterReceiver in onDestroy; dropping either side leaks or crashes.
		registerReceiver(exitReceiver, filter);

		this.setTitleBarVisible(false);

		this.setTitleText(getString(R.string.tab_ring_ring));

		// findViewById returns null when the current view tree lacks the id, so each lookup is
		// null-checked before its visibility changes.
		ImageView menu = (ImageView) findViewById(R.id.iv_custom_title_back);
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
		ImageView searchView = (ImageView) findViewById(R.id.iv_custom_seach);
		if (searchView != null) {
			searchView.setVisibility(View.VISIBLE);
		}
	}

	protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onResume() {
		// The view's tab is resumed before super.onResume runs.
		onlineView.resumeTab();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		onlineView.refreshLibraries();
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or other non-OK results return without calling super.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
