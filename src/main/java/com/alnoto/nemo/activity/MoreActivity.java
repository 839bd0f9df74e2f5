/*
 * Builds the app's "more" settings screen: a list of rows that open other screens, pick the
 * incoming-call, SMS and alarm tones, sign out, clear caches and share the app. One click listener
 * dispatches every row by view id. Tone picking is a round trip: openRingtonePicker starts
 * EveRingToneActivity with the ringtone type as its request code, onActivityResult stores the pick
 * and broadcasts "com.alnoto.nemo.setringtone", and SettingsReceiver catches that broadcast to
 * redraw the labels through refreshRingtoneLabels. The receiver also shows the signed-in rows when
 * a login-success broadcast arrives, and it is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.dialog.AlertDialogBase;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.stats.ViewHelper;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.view.EveCuLoginInforView;
import com.alnoto.nemo.view.EveLoginInforView;
import com.alnoto.nemo.widget.CustomToast;

import java.util.Map;

import fenvifen.example.webtygo.WebgoActivity;

public class MoreActivity extends EveBaseActivity {
	private TextView incomingRingView;
	private TextView smsRingView;
	private TextView alarmRingView;
	private TextView quitLoginView;
	private TextView approvalView;
	private RelativeLayout userInfoLayout;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it only delivers
	 * broadcasts while this activity exists.
	 */
	private SettingsReceiver settingsReceiver;

	/**
	 * Shared by every row wired up in onCreate; a click on a view whose id has no case here does
	 * nothing.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			// This row and the approval row open the same list screen and differ only in the title
			// and the "mCategory" extra it receives.
			case R.id.myring: {
				Intent i = new Intent(MoreActivity.this,EveHostMusicActivity.class);
				i.putExtra("mTitle", getString(R.string.host_music));
				i.putExtra("mCategory", "nemo_host");
				startActivity(i);
			}
				break;
			case R.id.approval:
				Intent in = new Intent(MoreActivity.this,EveHostMusicActivity.class);
				in.putExtra("mTitle", getString(R.string.approval_music));
				in.putExtra("mCategory", "nemo_approval");
				startActivity(in);
				break;

			case R.id.more_user_quitLogin:
				quitLogin();
				break;

			// The picker index chosen here (0 call, 1 SMS, 2 alarm) is mapped to a RingtoneManager
			// type inside openRingtonePicker.
			case R.id.incallring:
				openRingtonePicker(0);
				break;
			case R.id.msgring:
				openRingtonePicker(1);
				break;
			case R.id.alarmring:
				openRingtonePicker(2);
				break;
			case R.id.textShare:
				cancelUpgradeNotification();
				break;
			case R.id.textOrderRing:
				startActivity(new Intent(MoreActivity.this,
						OrderRingActivity.class));
				break;
			case R.id.textErWeiMa:
				startActivity(new Intent(MoreActivity.this,
						EveErWeiMaActivity.class));
				break;
			
			case R.id.textSuggest:
				Intent intent = new Intent(MoreActivity.this,
						FeedbackActivity.class);
				startActivity(intent);
				break;
			case R.id.textClearCache:
				confirmClearCache();
				break;
			// Both this row and the about row show bundled HTML assets inside WebgoActivity rather
			// than building a native screen.
			case R.id.textVersion:
				String url = "file:///android_asset/yinsizc.html";
				WebgoActivity.launch(MoreActivity.this, url);
				break;
			case R.id.textAbout:
				String userurl = "file:///android_asset/yonghuxy.html";
				WebgoActivity.launch(MoreActivity.this, userurl);
				break;
			case R.id.textCreateShortcut:
				Helper.createShortcut(MoreActivity.this);
				break;
			case R.id.textOpenMarket:
				// startActivity throws when no installed app handles the market: scheme, so the
				// catch turns that case into a short toast instead of a crash.
				try {
					Uri uri = Uri.parse("market://details?id="
							+ getPackageName());
					Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent1);
				} catch (Exception e) {
					e.printStackTrace();
					CustomToast.makeToast(MoreActivity.this, "您的手机上暂时没有安装可以给好评的市场", Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.textAppWall:
				ViewHelper.release(MoreActivity.this);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setNavigationMode(1);
		setContentView(R.layout.activity_more);

		findViewById(R.id.textAbout).setOnClickListener(clickListener);
		findViewById(R.id.textSuggest).setOnClickListener(clickListener);
		findViewById(R.id.textVersion).setOnClickListener(clickListener);
		findViewById(R.id.textOrderRing).setOnClickListener(clickListener);
		findViewById(R.id.textClearCache).setOnClickListener(clickListener);
		findViewById(R.id.textShare).setOnClickListener(clickListener);
		findViewById(R.id.textOpenMarket).setOnClickListener(clickListener);
		findViewById(R.id.textCreateShortcut).setOnClickListener(clickListener);
		findViewById(R.id.textErWeiMa).setOnClickListener(clickListener);

		incomingRingView = (TextView) findViewById(R.id.incallring);
		incomingRingView.setOnClickListener(clickListener);
		smsRingView = (TextView) findViewById(R.id.msgring);
		smsRingView.setOnClickListener(clickListener);
		alarmRingView = (TextView) findViewById(R.id.alarmring);
		alarmRingView.setOnClickListener(clickListener);

		findViewById(R.id.myring).setOnClickListener(clickListener);
		setTitleText(getString(R.string.tab_more));
		approvalView = (TextView) findViewById(R.id.approval);
		approvalView.setOnClickListener(clickListener);

		quitLoginView = (TextView) findViewById(R.id.more_user_quitLogin);
		quitLoginView.setOnClickListener(clickListener);

		// The login info view is always added, so this container is made visible unconditionally.
		userInfoLayout = (RelativeLayout) findViewById(R.id.rl_more_user_info);
		// 去掉魅族版本功能
		if ("NEMO_MEIZU".equalsIgnoreCase(AppContext.channel)) {
			findViewById(R.id.textCreateShortcut).setVisibility(View.GONE);
			findViewById(R.id.lineShortcut).setVisibility(View.GONE);
		}

		EveLoginInforView eveLoginInforView = new EveLoginInforView(this, null);
		userInfoLayout.setVisibility(View.VISIBLE);
		userInfoLayout.addView(eveLoginInforView);
		// A RelativeLayout BELOW rule needs an anchor with a real id, so the first view gets a
		// generated id before the second view is placed under it.
		if (AppContext.useCuAccount) {
			// the China Unicom account (membership, ring box) below the member's own
			eveLoginInforView.setId(View.generateViewId());
			RelativeLayout.LayoutParams below = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			below.addRule(RelativeLayout.BELOW, eveLoginInforView.getId());
			userInfoLayout.addView(new EveCuLoginInforView(this, null), below);
		}
		// 隐藏智能底部栏
		setSmartBarVisible(false);
		// Sign-out and approval rows appear only when the stored login flag is true;
		// SettingsReceiver and quitLogin toggle them afterwards.
		if (prefStore.getBoolean(AppConfig.LOGIN_SUCCESS_KEY, false)) {
			quitLoginView.setVisibility(View.VISIBLE);
			approvalView.setVisibility(View.VISIBLE);
		}

		// -1 redraws all three tone labels at once from the current tone state.
		refreshRingtoneLabels(-1);
		settingsReceiver = new SettingsReceiver();

		// One receiver listens for both login success and tone changes; onReceive tells them apart
		// by action.
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConfig.LOGIN_SUCCESS_KEY);
		filter.addAction("com.alnoto.nemo.setringtone");
		registerReceiver(settingsReceiver, filter);

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(settingsReceiver);
		super.onDestroy();
	}

	/**
	 * Skips both a null URL and the literal text "null", so a missing value that was turned into a
	 * string never reaches Picasso.
	 */
	public static void loadImage(ImageView iv, String url) {
		if (url != null && !url.equals("null")) {
			Picasso.with(AppContext.getApplication()).load(url).into(iv);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is handled; the chosen tone arrives in EXTRA_RINGTONE_PICKED_URI.
		if (resultCode == RESULT_OK) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			Log.i("MoreActivity", "onActivityResult uri:" + uri
					+ " requestCode:" + requestCode);
			// Request code 100 skips the tone handling, but every result still reaches the share
			// API at the end.
			if (requestCode != 100) {
				int ringtoneType = RingtoneManager.TYPE_RINGTONE;
				try {
					// The request code picks which flag column is set to "1" on the chosen media
					// row; for example, request code 4 (TYPE_ALARM) sets "is_alarm" and reports
					// TYPE_ALARM.
					ContentValues values = new ContentValues(1);
					String col = "is_ringtone";
					if (requestCode == RingtoneManager.TYPE_RINGTONE
							|| requestCode == MusicUtils.ringtoneType2) {
						col = "is_ringtone";
						ringtoneType = RingtoneManager.TYPE_RINGTONE;
					} else if (requestCode == RingtoneManager.TYPE_NOTIFICATION
							|| requestCode == MusicUtils.notificationType2
							|| requestCode == MusicUtils.smsType) {
						col = "is_notification";
						ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					} else if (requestCode == RingtoneManager.TYPE_ALARM) {
						col = "is_alarm";
						ringtoneType = RingtoneManager.TYPE_ALARM;
					}
					values.put(col, "1");
					// A failed flag update is only logged, and the default tone below is still
					// set.
					getContentResolver().update(uri, values, null, null);
				} catch (Exception ex) {
					Log.e("EveManagerMainActivity",
							"couldn't set ringtone flag for ringtoneUri "
									+ uri);
				}
				// The request code is passed as the ringtone type, which works because
				// openRingtonePicker used the ringtone type as its request code.
				RingtoneManager.setActualDefaultRingtoneUri(this, requestCode,
						uri);

				MusicUtils.reportRingtoneSet(this, ringtoneType,
						MusicUtils.getRingWrapperFromUri(this, uri));

				MusicUtils.reloadRingtones(requestCode);

				Intent intent = new Intent("com.alnoto.nemo.setringtone");
				// 铃声盒启用时为来电铃声类型加上 0x40 标志
				if (requestCode == RingtoneManager.TYPE_RINGTONE
						&& RingBoxManager.getInstance(this).isEnabled()) {
					requestCode = requestCode | 0x40;
				}
				intent.putExtra("type", requestCode);
				intent.putExtra("uri", uri);
				sendBroadcast(intent);
			}
		}

		// The Umeng share API also gets each result so that its authorization flows, started from
		// the share dialog, can finish.
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 根据参数type选择打开对应警种的选择界面
	 */
	public void openRingtonePicker(int type) {
		// myType is the tone category shown in the picker, while ringtonetype is the slot whose
		// current tone is preselected and which becomes the request code; both start at
		// TYPE_NOTIFICATION, so index 1 needs no change.
		int myType = RingtoneManager.TYPE_NOTIFICATION;
		int ringtonetype = RingtoneManager.TYPE_NOTIFICATION;
		if (type == 0) {
			myType = RingtoneManager.TYPE_RINGTONE;
			ringtonetype = RingtoneManager.TYPE_RINGTONE;
		} else if (type == 1) {
			ringtonetype = RingtoneManager.TYPE_NOTIFICATION;
		} else if (type == 2) {
			myType = RingtoneManager.TYPE_ALARM;
			ringtonetype = RingtoneManager.TYPE_ALARM;
		} else if (type == 3) {
			myType = RingtoneManager.TYPE_ALARM;
			ringtonetype = RingtoneManager.TYPE_ALARM;
			if (MusicUtils.notificationType2 == -1) {
				if (MusicUtils.smsType != -1 && MusicUtils.ringtoneType2 != -1
						&& UserInfo.insertSim == 1) {
					myType = MusicUtils.smsType;
					ringtonetype = MusicUtils.smsType;
				}
			} else {
				myType = RingtoneManager.TYPE_NOTIFICATION;
				ringtonetype = MusicUtils.notificationType2;
			}
		} else if (type == 4) {
			myType = RingtoneManager.TYPE_ALARM;
			ringtonetype = RingtoneManager.TYPE_ALARM;
			if (MusicUtils.smsType != -1 && MusicUtils.ringtoneType2 != -1
					&& MusicUtils.notificationType2 != -1
					&& UserInfo.insertSim == 1) {
				myType = MusicUtils.smsType;
				ringtonetype = MusicUtils.smsType;
			}
		} else {
			myType = RingtoneManager.TYPE_ALARM;
			ringtonetype = RingtoneManager.TYPE_ALARM;
		}
		// The tone currently set for the slot is passed as the existing URI so the picker can mark
		// it.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
				AppContext.getApplication(), ringtonetype);
		Intent intent = new Intent();
		intent.setClass(this, EveRingToneActivity.class);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, myType);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra("com.alnoto.nemo.showonline", false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		intent.putExtra("com.alnoto.ringtoneplug.online", false);
		intent.putExtra("com.alnoto.ringtoneplug.local", true);
		// The request code carries the slot type back to onActivityResult, which uses it to decide
		// which default to overwrite.
		startActivityForResult(intent, ringtonetype);
	}

	/**
	 * -1 redraws all three labels, and 0, 1 or 2 redraws only the call, SMS or alarm label; any
	 * other value changes nothing.
	 */
	public void refreshRingtoneLabels(int type) {
		ForegroundColorSpan fs = new ForegroundColorSpan(Color.GRAY);
		AbsoluteSizeSpan sp = new AbsoluteSizeSpan((int) AppContext.dpToPx(12.0F));
		String title = "默认铃声";

		// Each label reads its title from MusicUtils and falls back to the fixed default name when
		// there is no tone or the tone has no title.
		if ((type == -1) || (type == 0)) {
			if (MusicUtils.currentRingtone != null) {
				title = MusicUtils.currentRingtone.title;
			}

			if (title == null) {
				title = "默认铃声";
			}

			String titleString = getResources().getString(
					R.string.incoming_ringtone)
					+ "  " + title;
			SpannableString msp = new SpannableString(titleString);
			// The grey, 12dp spans cover only the title after the label and two spaces; for
			// example, a 4-char label plus a 5-char title gives an 11-char string, so the spans
			// run from index 6 to 11.
			int startIndex = titleString.length() - title.length();
			msp.setSpan(fs, startIndex, titleString.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			msp.setSpan(sp, startIndex, titleString.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			incomingRingView.setText(msp);
		}

		if ((type == -1) || (type == 1)) {
			title = "默认铃声";
			if (MusicUtils.currentNotification != null) {
				title = MusicUtils.currentNotification.title;
			}

			if (title == null) {
				title = "默认铃声";
			}
			String titleString = getResources()
					.getString(R.string.sms_ringtone) + "  " + title;
			SpannableString msp = new SpannableString(titleString);
			int startIndex = titleString.length() - title.length();
			msp.setSpan(fs, startIndex, titleString.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			msp.setSpan(sp, startIndex, titleString.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			smsRingView.setText(msp);
		}

		if ((type == -1) || (type == 2)) {
			title = "默认铃声";
			if (MusicUtils.currentAlarm != null) {
				title = MusicUtils.currentAlarm.title;
			}

			if (title == null) {
				title = "默认铃声";
			}
			String titleString = getResources().getString(
					R.string.alarm_ringtone)
					+ "  " + title;

			SpannableString msp = new SpannableString(titleString);
			int startIndex = titleString.length() - title.length();
			msp.setSpan(fs, startIndex, titleString.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			msp.setSpan(sp, startIndex, titleString.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			alarmRingView.setText(msp);
		}
	}

	/**
	 * Only the confirm button signs out; cancelling leaves the state and the visible rows
	 * unchanged.
	 */
	private void quitLogin() {
		showCancelableAlert(getString(R.string.quitlogin),
				getString(R.string.quitlogin_confirmed), "确定",
				new ConfirmListener() {
					@Override
					public void onConfirm() {
						quitLoginView.setVisibility(View.GONE);
						approvalView.setVisibility(View.GONE);

						// The login flags and stored member, author and last-login values are
						// reset, and commit writes them all together before the broadcast below
						// goes out.
						prefStore.putBoolean(AppConfig.LOGIN_SUCCESS_KEY, false);
						prefStore.putBoolean(AppConfig.QUIT_LOGIN_HUMAN_KEY, true);
						prefStore.putString("CheckUserInfo", null);

						// 清空用户登录信息, Author_uuid清空.
						prefStore.putString(AppConfig.MEMBER_UUID_KEY, null);
						prefStore.putString(AppConfig.AUTHOR_UUID_KEY, null);
						prefStore.putString(AppConfig.LAST_LOGIN_KEY, null);
						prefStore.commit();
						// Other screens listening for this action update their user info after the
						// sign-out.
						Intent intent = new Intent(
								AppConfig.QUIT_LOGIN_UPDATE_USER_INFO_KEY);
						sendBroadcast(intent);
					}

					@Override
					public void onCancel() {
					}
				});
	}

	private void confirmClearCache() {
		showCancelableAlert(getString(R.string.menu_clear_cache),
				getString(R.string.clear_cache_confirmed), "确定",
				new ConfirmListener() {
					@Override
					public void onConfirm() {
						clearCache();
					}

					@Override
					public void onCancel() {

					}
				});
	}

	/**
	 * Clearing runs in a LoadingTask, which shows the clearing_cache message while the directories
	 * are emptied.
	 */
	private void clearCache() {
		new ClearCacheTask(MoreActivity.this).execute(new Void[0]);
	}

	private class ClearCacheTask extends LoadingTask {
		private Activity activity;

		public ClearCacheTask(Activity activity) {
			super(activity, R.string.clearing_cache, 0);
			this.activity = activity;
		}

		/**
		 * Empties the app's music, image and general cache directories, the external cache
		 * directory, and an apk folder under external storage; it returns true without checking
		 * the individual deletes.
		 */
		public Boolean clearCacheDirs(Void... params) {
			Helper.deleteFilesInDir(StorageConfig.musicCacheDir);
			Helper.deleteFilesInDir(StorageConfig.imageDir);
			Helper.deleteFilesInDir(StorageConfig.cacheDir);
			Helper.deleteFilesInDir(activity.getExternalCacheDir()
					.getAbsolutePath());
			Helper.deleteFilesInDir(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/mine/appwall/apk");
			return true;
		}

		public void showClearResult(Boolean success) {
			if (success) {
				CustomToast.makeToast(activity, R.string.cache_cleared,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onSuccess(Object result) {
			// The background result is the Boolean from clearCacheDirs, and a toast is shown only
			// when it is true.
			showClearResult((Boolean) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return clearCacheDirs((Void[]) params);
		}
	}

	/**
	 * Runs on the activity's thread, so it can change views directly.
	 */
	class SettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("MoreActivity",
					"intent.getAction() : " + intent.getAction());
			if (AppConfig.LOGIN_SUCCESS_KEY.equals(intent.getAction())) {
				quitLoginView.setVisibility(View.VISIBLE);
				approvalView.setVisibility(View.VISIBLE);

			} else if (intent.getAction().equals("com.alnoto.nemo.setringtone")) {
				int type = intent.getIntExtra("type",
						RingtoneManager.TYPE_RINGTONE);

				// Maps a broadcast tone type to a label index; any type outside the three base
				// values, such as one carrying the 0x40 flag, becomes -1 and redraws all labels.
				int index = -1;
				if (type == RingtoneManager.TYPE_RINGTONE) {
					index = 0;
				} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
					index = 1;
				} else if (type == RingtoneManager.TYPE_ALARM) {
					index = 2;
				}
				Log.i("MoreActivity", "type : " + type);
				refreshRingtoneLabels(index);
			}
		}
	}

	/**
	 * Set by the share dialog's click handler and read later in the authorization callback and its
	 * worker thread, so the values from the last clicked platform are the ones used.
	 */
	SHARE_MEDIA shareMedia = null;
	String sharePlatform = null;

	/**
	 * Wired to the share row; it builds a dialog of platform buttons that all use one listener.
	 */
	public void cancelUpgradeNotification() {
		AlertDialogBase alertDialog = new AlertDialogBase(this);
		LayoutInflater inflater = getLayoutInflater();
		View shareView = inflater.inflate(R.layout.share_to, null);
		alertDialog.setView(shareView);
		alertDialog.setTitle(R.string.option_item_share_title);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on an id not listed here keeps the previous platform and media values.
				switch (v.getId()) {
				case R.id.sina_weibo:
					sharePlatform = "weibo";
					shareMedia = SHARE_MEDIA.SINA;
					break;
				case R.id.wechat:
					sharePlatform = "wechat";
					shareMedia = SHARE_MEDIA.WEIXIN;
					break;
				case R.id.wechat_timeline:
					shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
					sharePlatform = "wechat_timeline";
					break;
				case R.id.qZone:
					shareMedia = SHARE_MEDIA.QZONE;
					sharePlatform = "qqzone";
					break;
				case R.id.qqFriend:
					shareMedia = SHARE_MEDIA.QQ;
					sharePlatform = "qqfriend";
					break;

				}

				StatEvents.trackShare(MoreActivity.this, sharePlatform, "", "", "");
				UMShareAPI umShareAPI  = UMShareAPI.get(MoreActivity.this);
				// The Handler is created on the thread running this click, so refreshRunnable
				// posted from the worker thread runs back on that thread.
				final Handler handler = new Handler();
				final Runnable refreshRunnable = new Runnable() {
					@Override
					public void run() {
						showProcessingDialog(false);
					}
				};
				// Platform info is requested first, and sharing continues only from onComplete;
				// errors and cancels just show a toast.
				umShareAPI.getPlatformInfo(MoreActivity.this, shareMedia, new UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA share_media) {

					}

					@Override
					public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
						// The processing dialog is shown here and closed by refreshRunnable, which
						// the worker thread posts before it builds the share.
						showProcessingDialog(true);
						new Thread() {
							@Override
							public void run() {
								String name = getString(R.string.nemo_name);
								String tag = getString(R.string.guide_action)
                                        .replace(">","").trim();
								handler.post(refreshRunnable);

								// The weibo choice opens ShareMessageActivity with a prefilled
								// text message; every other platform shares through
								// Helper.shareApp with the tag text.
								if (shareMedia == SHARE_MEDIA.SINA) {
									Intent intent = new Intent(MoreActivity.this, ShareMessageActivity.class);
									String msg = "分享#应用#" + name + "，" + tag + " (来自@示例工作室);";
									intent.putExtra("msg", msg);
									intent.putExtra(ShareMessageActivity.TYPE_EXTRA, ShareMessageActivity.TYPE_TEXT);
									intent.putExtra("platform", sharePlatform);
									startActivity(intent);
								} else {
									Helper.shareApp(MoreActivity.this, shareMedia, tag);
								}
								super.run();
							}
						}.start();

					}

					@Override
					public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
						Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_LONG)
								.show();
					}

					@Override
					public void onCancel(SHARE_MEDIA share_media, int i) {
						Toast.makeText(getApplicationContext(), "取消授权",
								Toast.LENGTH_LONG).show();

					}
				});

			}
		};
		// All five platform buttons share one listener, which tells them apart by view id.
		shareView.findViewById(R.id.sina_weibo)
				.setOnClickListener(clickListener);
		shareView.findViewById(R.id.wechat_timeline).setOnClickListener(
				clickListener);
		shareView.findViewById(R.id.wechat)
				.setOnClickListener(clickListener);
		shareView.findViewById(R.id.qZone).setOnClickListener(clickListener);
		shareView.findViewById(R.id.qqFriend)
				.setOnClickListener(clickListener);
		alertDialog.show();
	}

}
