package com.alnoto.nemo.activity;

import static com.alnoto.nemo.activity.Screens.await;
import static com.alnoto.nemo.activity.Screens.click;
import static com.alnoto.nemo.activity.Screens.dialogRoot;
import static com.alnoto.nemo.activity.Screens.next;
import static com.alnoto.nemo.activity.Screens.openFromMenu;
import static com.alnoto.nemo.activity.Screens.rowAction;
import static com.alnoto.nemo.activity.Screens.shows;
import static com.alnoto.nemo.activity.Screens.startApp;
import static com.alnoto.nemo.activity.Screens.started;
import static com.alnoto.nemo.activity.Screens.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.service.BootReceiver;
import com.alnoto.nemo.service.NotificationService;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.PrefStore;

import fenvifen.example.webtygo.WebgoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The More tab's jobs and the upload tab, from the app's start, against the app's server and
 * upload stand-ins; the agreement pages as the More tab opens them.
 */
public class MoreTabTest extends AppTest {

	private MainActivity main;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		StorageConfig.setupDirectories(app);
	}

	/** The app started, on its More tab. */
	private MoreActivity more() {
		main = startApp();
		return tab(main, 4, MoreActivity.class);
	}

	/** The app started and logged in from its More tab, with the carrier's SMS code, the member's profile fetched. */
	private MoreActivity loggedIn() {
		MoreActivity more = more();
		Screens.logIn(more, carrier, PHONE);
		await(() -> shows(more, "小铃")); // the member's name, from the app's server
		return more;
	}

	private String get(String path) throws Exception {
		try (InputStream in = new URL(nemo.url() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.textSuggest).performClick();
		FeedbackActivity feedback = next(more, FeedbackActivity.class);
		EditText text = feedback.findViewById(R.id.reply_content);
		text.setText("   ");
		feedback.findViewById(R.id.send).performClick();
		assertEquals("   ", text.getText().toString()); // cleared only when sent
		assertFalse(Screens.dialog() instanceof LoadingDialog);
		text.setText("想要更多儿歌铃声");
		feedback.findViewById(R.id.send).performClick();
		assertEquals("", text.getText().toString());
		await(feedback::isFinishing);
		assertTrue(nemo.feedback().contains("想要更多儿歌铃声"));
	}

	@Test
	public void aRingRequestIsSentWithTheContact() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.textOrderRing).performClick();
		OrderRingActivity order = next(more, OrderRingActivity.class);
		click(order.getWindow().getDecorView(), "提交");
		assertEquals(app.getString(R.string.feedback_empty_hint), ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.edttxt_content)).setText("铃".repeat(141));
		assertEquals("140/140", ((TextView) order.findViewById(R.id.txt_content_count)).getText().toString());
		((EditText) order.findViewById(R.id.edttxt_content)).setText("周杰伦 晴天");
		((EditText) order.findViewById(R.id.edttxt_email)).setText("fan@example.com");
		click(order.getWindow().getDecorView(), "提交");
		await(order::isFinishing);
		String list = nemo.feedback();
		assertTrue(list.contains("周杰伦 晴天") && list.contains("fan@example.com"));
	}

	/** From the upload tab: choose a local ring, a category, and send it (the Qiniu SDK to UploadServer). */
	private EveUploadCategoryListActivity chooseRingToUpload() throws Exception {
		EveUploadMsuicActivity tab = tab(main, 3, EveUploadMsuicActivity.class);
		tab.findViewById(R.id.tv_upload_host).performClick();
		EveHostMusicActivity local = next(tab, EveHostMusicActivity.class);
		await(() -> shows(local, "My Voice"));
		ListView list = local.findViewById(R.id.categoryListView);
		rowAction(list, "My Voice", R.id.btnUpload);
		EveUploadCategoryListActivity categories = next(local, EveUploadCategoryListActivity.class);
		await(() -> shows(categories, "搞笑铃声"));
		click(categories.getWindow().getDecorView(), "搞笑铃声");
		return categories;
	}

	@Test
	public void aLoggedInUserUploadsARingAndSeesItInMyUploads() throws Exception {
		LocalRingsTest.addRing("My Voice");
		loggedIn();
		EveUploadCategoryListActivity categories = chooseRingToUpload();
		categories.findViewById(R.id.tv_confirm).performClick();
		click(dialogRoot(), "取消"); // a cancelled upload leaves the next one free to go
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传失败"));
		categories.findViewById(R.id.tv_confirm).performClick();
		await(categories::isFinishing);
		String key = null;
		for (String line : get("list?key=nemo_approval&page=1&uuid=" + PHONE).replace("\\/", "/").split("\"fileUrl\":\"")) {
			key = line.startsWith("/cailing/app/") ? line.substring(1, line.indexOf('"')) : key;
		}
		assertNotNull(key);
		assertTrue(key.endsWith(".wav"));
		try (InputStream in = new URL(upload.url() + "/" + key).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(StorageConfig.downloadDir, "My Voice.wav").toPath()),
					in.readAllBytes());
		}

		MoreActivity more = tab(main, 4, MoreActivity.class);
		more.findViewById(R.id.approval).performClick();
		EveHostMusicActivity mine = next(more, EveHostMusicActivity.class);
		await(() -> shows(mine, "My Voice"));
		assertTrue(shows(mine, "审核中"));
	}

	@Test
	public void aLoggedOutUserIsSentToLogin() throws Exception {
		LocalRingsTest.addRing("My Voice");
		more();
		EveUploadCategoryListActivity categories = chooseRingToUpload();
		categories.findViewById(R.id.tv_confirm).performClick();
		assertEquals(LoginActivity.class.getName(), started(categories).getComponent().getClassName());
		assertFalse(get("list?key=nemo_approval&page=1&uuid=" + PHONE).contains("My Voice"));
	}

	@Test
	public void aRingIsRecordedForUpload() {
		main = startApp();
		EveUploadMsuicActivity tab = tab(main, 3, EveUploadMsuicActivity.class);
		tab.findViewById(R.id.tv_upload_luzhi).performClick();
		EveRingtonRecorderActivity recorder = next(tab, EveRingtonRecorderActivity.class);
		click(recorder.getWindow().getDecorView(), "开始录音");
		click(recorder.getWindow().getDecorView(), "停止录音");
		click(recorder.getWindow().getDecorView(), "上传铃声");
		Intent intent = started(recorder);
		assertEquals(EveUploadCategoryListActivity.class.getName(), intent.getComponent().getClassName());
		EveCategoryEntry ring = intent.getParcelableExtra("uploadRing");
		assertTrue(ring.fileUrl, ring.fileUrl.startsWith(StorageConfig.musicDir + "/录音") && ring.fileUrl.endsWith(".m4a"));
	}

	@Test
	public void theVersionCheckDownloadsTheUpgradeForTheInstaller() throws Exception {
		MoreActivity more = more();
		openFromMenu(more, R.id.menu_checkversion);
		await(() -> Screens.dialog() != null && shows(dialogRoot(), "有更新了"));
		click(dialogRoot(), "立即更新");
		Intent[] install = new Intent[1];
		await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri apk = install[0].getData();
		assertEquals("content://com.alnoto.nemo.fileprovider/external/", apk.toString().substring(0, 48));
		byte[] served = Files.readAllBytes(new File("stubs/server/data/nemo/files/nemo-1.1.apk").toPath());
		try (Cursor c = app.getContentResolver().query(apk, null, null, null, null)) { // what the installer is told
			assertTrue(c.moveToFirst());
			assertEquals("RingExpert_UpgradePackage.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(served.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertArrayEquals(served, Files.readAllBytes(new File(StorageConfig.downloadDir, "RingExpert_UpgradePackage.apk").toPath()));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel("my_download_apk")); // the progress was notified ...
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty()); // ... and is gone once done
	}

	@Test
	public void theVersionCheckWithoutAnUpgradeSaysSo() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		MoreActivity more = more();
		openFromMenu(more, R.id.menu_checkversion);
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("当前已是最新版本, 不需要升级!", ShadowToast.getTextOfLatestToast());
		assertFalse(Screens.dialog() != null && shows(dialogRoot(), "有更新了"));
	}

	@Test
	public void theBootAlarmLeadsToTheReminder() {
		new PrefStore(app).putLong("first_init_time", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L)
				.putLong("key_crbt_notification_time", System.currentTimeMillis() - 1000)
				.putInt("key_cm_crbt_open", 0).commit(); // as an earlier start saved them: no CRBT yet
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		Intent wake = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationService.class.getName(), wake.getComponent().getClassName());
		Robolectric.buildService(NotificationService.class, wake).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification reminder = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.push_rbt_title), reminder.tickerText.toString());
		assertNotNull(manager.getNotificationChannel(reminder.getChannelId()));
	}

	@Test
	public void theAppIsSharedThroughTheShareIntent() {
		MoreActivity more = more();
		more.findViewById(R.id.textShare).performClick();
		click(dialogRoot(), "微信好友");
		Intent[] shared = new Intent[1];
		await(() -> (shared[0] = shadowOf(more).getNextStartedActivity()) != null);
		Intent send = Intent.ACTION_CHOOSER.equals(shared[0].getAction())
				? (Intent) shared[0].getParcelableExtra(Intent.EXTRA_INTENT) : shared[0];
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=" + app.getPackageName()));
	}

	@Test
	public void aWeiboShareSendsTheEditedText() {
		MoreActivity more = more();
		more.findViewById(R.id.textShare).performClick();
		click(dialogRoot(), "新浪微博");
		ShareMessageActivity page = next(more, ShareMessageActivity.class);
		((EditText) page.findViewById(R.id.msgToShare)).setText("好听的铃声");
		View share = page.findViewById(R.id.right_button);
		assertTrue(share.isShown());
		share.performClick();
		Intent shared = started(page);
		Intent send = Intent.ACTION_CHOOSER.equals(shared.getAction()) ? (Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT) : shared;
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("好听的铃声 market://details?id="));
	}

	@Test
	public void theAccountPageShowsTheMemberFromTheServer() {
		MoreActivity more = loggedIn();
		more.findViewById(R.id.more_user_loginState).performClick();
		EveUserInfoActivity page = next(more, EveUserInfoActivity.class);
		await(() -> shows(page, "小铃"));
		assertTrue(new PrefStore(app).getString("CheckUserInfo", "").contains("小铃"));
	}

	@Test
	public void theAgreementPagesOpenInWebgo() {
		MoreActivity more = more();
		more.findViewById(R.id.textVersion).performClick();
		assertEquals("file:///android_asset/yinsizc.html", page(next(more, WebgoActivity.class)));
		more.findViewById(R.id.textAbout).performClick();
		assertEquals("file:///android_asset/yonghuxy.html", page(next(more, WebgoActivity.class)));
	}

	private static String page(Activity webgo) {
		return shadowOf((WebView) ((ViewGroup) webgo.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void clearCacheRemovesTheCachedFilesOnly() throws Exception {
		File[] cached = { new File(StorageConfig.cacheFile), new File(StorageConfig.imageDir, "singer_1.jpg"),
				new File(StorageConfig.cacheDir, "list.json") };
		for (File file : cached) {
			assertTrue(file.createNewFile());
		}
		File download = new File(StorageConfig.downloadDir, "Nemo Band - Blue Bells.mp3");
		assertTrue(download.createNewFile());
		MoreActivity more = more();
		more.findViewById(R.id.textClearCache).performClick();
		click(dialogRoot(), "确定");
		await(() -> !cached[0].exists() && !cached[1].exists() && !cached[2].exists());
		assertTrue(new File(StorageConfig.musicCacheDir).isDirectory());
		assertTrue(download.exists());
	}

	@Test
	public void logOutForgetsTheUser() {
		MoreActivity more = loggedIn();
		View quit = more.findViewById(R.id.more_user_quitLogin);
		assertEquals(View.VISIBLE, quit.getVisibility());
		quit.performClick();
		click(dialogRoot(), "确定");
		PrefStore prefs = new PrefStore(app);
		assertFalse(prefs.getBoolean(AppConfig.LOGIN_SUCCESS_KEY, true));
		assertNull(prefs.getString(AppConfig.MEMBER_UUID_KEY, null));
		assertNull(prefs.getString("CheckUserInfo", null));
		assertFalse(prefs.getBoolean("cuIsLogin", true));
		assertNull(prefs.getString("cuAccess_token", null));
		assertEquals(View.GONE, quit.getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.approval).getVisibility());
		assertEquals(1, Screens.broadcasts(AppConfig.QUIT_LOGIN_UPDATE_USER_INFO_KEY).size());
	}
}
