/*
 * Hosts an EveMainOnlineView as the whole screen, with a window title set up according to
 * AppContext.smartBarEnabled and skinned through AppContext.applySkin. A receiver for the
 * "com.alnoto.nemo.ExitApp" broadcast finishes the activity; it is registered in onCreate and
 * unregistered in onDestroy. On resume the view is notified and, when UserInfo reports an optional
 * or forced upgrade with both URL and description present, an update dialog is shown once. Results
 * with RESULT_OK reload the online list and upgrade the theme database.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.api.VersionInfo;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.view.EveMainOnlineView;

public class MainOnlineRingActivity extends EveBaseActivity {
	public static final String PARENT_KEY = "parent";
	public static final int DEFAULT_REQUEST_CODE = 1;

	private EveMainOnlineView onlineView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppContext.smartBarEnabled) {
			this.enableFullscreenLayout();
			this.setActionBarMenuOnly(false);
		} else {
			this.requestFeature(Window.FEATURE_CUSTOM_TITLE);
			// Done before setContentView below, because Android rejects window feature requests
			// once content has been added.
			this.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.eve_online_search_view_header);
		}

		onlineView = new EveMainOnlineView(this, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT);
		// Negative top padding of 20 dp, converted to pixels, pulls the view's content upward.
		onlineView.setPadding(0, (int) AppContext.dipToPx(-20.0F), 0, 0);
		this.setContentView(onlineView, layoutParams);
		AppContext.applySkin(this, onlineView);

		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.alnoto.nemo.ExitApp");
		// Must stay paired with the unregisterReceiver call in onDestroy, or the receiver outlives
		// the activity.
		registerReceiver(exitReceiver, filter);

		// A SIM count of zero is taken to mean phone info has not been loaded yet.
		if (UserInfo.simCount == 0) {
			UserInfo.initPhoneInfo(); // get phone info
		}

		this.setTitleBarVisible(false);
	}

	/**
	 * Initialized as a field, so it already exists when onCreate registers it.
	 */
	protected BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onResume() {
		onlineView.onPageStart();
		Logger.info("MainOnlineRingActivity", "onResume mbFirst="
		        + UserInfo.regRequired + " mForceUpgrade="
		        + UserInfo.forceUpgrade);
		// regRequired is cleared before the dialog so later resumes skip it; if the URL or
		// description is null, the flag stays set and the check repeats on the next resume.
		if (UserInfo.regRequired) {
			if (UserInfo.forceUpgrade == VersionInfo.TYPE_OPTIONAL
			        || UserInfo.forceUpgrade == VersionInfo.TYPE_FORCE) {
				if (UserInfo.upgradeUrl != null && UserInfo.upgradeDesc != null) {
					// 强制升级或者主动提示升级
					UserInfo.regRequired = false;
					showUpdateDialog();
				}
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		onlineView.releaseLibraries();
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results, such as RESULT_CANCELED, return early and never reach super.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		onlineView.getOnlineMusicList();
		AppContext.getInstance().getThemeDatabase().upgradeDatabase();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
