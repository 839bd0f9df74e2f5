package com.alnoto.nemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.service.MediaPlaybackService;
import com.alnoto.nemo.standin.CarrierServer;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.view.EveCRBTView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Colour rings with the carriers (issue 10), from the app's screens against the carrier stand-in:
 * CU login by SMS code, membership, ordering into "my CRBT", the CU ring box, a CT order, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class CrbtTest {
	private static final String PHONE = "13012345678";
	private static final String CT_PHONE = "13312345678";

	private Application app;
	private CarrierServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		server = new CarrierServer(0);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("carrier_server_url", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- helpers ----

	/** runs the main looper, its clock going on with the time waited, until done */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	private PrefStore prefs() {
		return new PrefStore(app);
	}

	private static View find(View root, Object tag) {
		return root.findViewWithTag(tag);
	}

	/** the shown view whose text is the given one, in the latest dialog or else the activity */
	private static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
			return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static View dialogView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	private static void clickInDialog(String text) throws InterruptedException {
		waitFor(() -> dialogView() != null && withText(dialogView(), text) != null);
		withText(dialogView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** logs in on LoginActivity as a user does: the phone, "get code", the code from the SMS, "login" */
	private void logIn(String phone) throws InterruptedException {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone);
	}

	private void logIn(Activity activity, String phone) throws InterruptedException {
		((EditText) find(root(activity), "phone")).setText(phone);
		find(root(activity), "getCode").performClick();
		waitFor(() -> server.sentCode(phone) != null);
		((EditText) find(root(activity), "code")).setText(server.sentCode(phone));
		find(root(activity), "login").performClick();
		waitFor(activity::isFinishing);
	}

	/** the phone's SIM is of the carrier (IMSI 460 + mnc) */
	private void useSim(String mnc) {
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460" + mnc + "1234567890");
		UserInfo.initPhoneInfo(); // as the app's start reads the SIMs
		UserInfo.setCarrierType(-1);
	}

	private static EveCategoryEntry ring(String id, String name, String opMusicId, String contentId) {
		EveCategoryEntry entry = new EveCategoryEntry();
		entry.id = id;
		entry.name = name;
		entry.singer = "林夏";
		entry.type = "song";
		entry.kind = EveCategoryEntry.KIND_SONG;
		entry.opMusicId = opMusicId;
		entry.resourceId = "";
		entry.contentId = contentId;
		return entry;
	}

	/** an online list of rings, as a category of the catalogue opens it */
	private EveOnlineListActivity onlineList(EveCategoryEntry... rings) {
		EveCategoryEntry category = new EveCategoryEntry();
		category.id = "101";
		category.name = "最热";
		category.type = "songlist";
		ArrayList<EveCategoryEntry> list = new ArrayList<EveCategoryEntry>();
		for (EveCategoryEntry ring : rings)
			list.add(ring);
		Intent intent = new Intent(app, EveOnlineListActivity.class)
				.putExtra(EveOnlineListActivity.EXTRA_CATEGORY, category)
				.putParcelableArrayListExtra(EveOnlineListActivity.EXTRA_ENTRIES, list);
		return Robolectric.buildActivity(EveOnlineListActivity.class, intent).setup().get();
	}

	/** a CU member (as the test grants) logged in on a CU phone, on an online list of the rings */
	private EveOnlineListActivity memberOnlineList(EveCategoryEntry... rings) throws InterruptedException {
		useSim("01");
		server.grantMembership(PHONE);
		logIn(PHONE);
		waitFor(() -> prefs().getBoolean("cuIsOpenMouth", false));
		return onlineList(rings);
	}

	/** opens a row's options and presses the button with the id (the row's list is the shown one) */
	private static void rowAction(Activity activity, int row, int buttonId) throws InterruptedException {
		ListView list = shownList(root(activity));
		waitFor(() -> list.getChildCount() > row);
		View button = list.getChildAt(row).findViewById(buttonId);
		if (button == null || !button.isShown()) {
			list.getChildAt(row).findViewById(R.id.btnOption).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> list.getChildAt(row).findViewById(buttonId) != null
				&& list.getChildAt(row).findViewById(buttonId).isShown());
		list.getChildAt(row).findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView shownList(View root) {
		if (root instanceof ListView && root.isShown())
			return (ListView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView found = shownList(((ViewGroup) root).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** the rings "my CRBT" lists once it has loaded (none when it shows its empty page) */
	private ArrayList<String> myCrbtNames() throws InterruptedException {
		EveOrderSuccDetailActivity activity = Robolectric.buildActivity(EveOrderSuccDetailActivity.class).setup().get();
		EveCRBTView view = crbtView(root(activity));
		waitFor(() -> view.getDisplayedChild() != 1); // 1: loading
		ListView list = shownList(view);
		return list == null ? new ArrayList<String>() : names(list);
	}

	private static EveCRBTView crbtView(View root) {
		if (root instanceof EveCRBTView)
			return (EveCRBTView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			EveCRBTView found = crbtView(((ViewGroup) root).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static ArrayList<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((EveCategoryEntry) list.getAdapter().getItem(i)).getName());
		return names;
	}

	// ---- CU login ----

	@Test
	public void loginBySmsCodeStoresTheCuAccount() throws Exception {
		logIn(PHONE);

		PrefStore prefs = prefs();
		assertTrue(prefs.getBoolean("cuIsLogin", false));
		assertEquals(PHONE, prefs.getString("cuPhoneNumber", null));
		assertNotNull(prefs.getString("cuAccess_token", null));
		assertEquals(PHONE, prefs.getString(AppConfig.MEMBER_UUID_KEY, null));
		assertTrue(prefs.getBoolean(AppConfig.LOGIN_SUCCESS_KEY, false));
		waitFor(() -> !prefs().getBoolean("cuIsOpenMouth", true)); // the membership check ran: not a member
	}

	@Test
	public void loginRefusesAMalformedPhoneAndAWrongCode() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) find(root(activity), "phone")).setText("1301234567");
		find(root(activity), "getCode").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入正确的手机号码", toast());
		assertNull(server.sentCode("1301234567"));

		((EditText) find(root(activity), "phone")).setText(PHONE);
		find(root(activity), "getCode").performClick();
		waitFor(() -> server.sentCode(PHONE) != null);
		String wrong = server.sentCode(PHONE).equals("000000") ? "111111" : "000000";
		((EditText) find(root(activity), "code")).setText(wrong);
		find(root(activity), "login").performClick();
		waitFor(() -> "登录失败，请重新尝试。".equals(toast()));
		assertFalse(activity.isFinishing());
		assertFalse(prefs().getBoolean("cuIsLogin", false));
		assertNull(prefs().getString("cuAccess_token", null));
	}

	// ---- membership: the gate before ordering, opening it ----

	@Test
	public void setAsCrbtAsNonMemberOffersMembershipWhichIsAnsweredUnpaid() throws Exception {
		useSim("01");
		logIn(PHONE);
		waitFor(() -> !prefs().getBoolean("cuIsOpenMouth", true));
		EveOnlineListActivity list = onlineList(ring("1001", "晨光", "600907000001", "9178001001"));

		rowAction(list, 0, R.id.btnCailing);
		waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.ll_openMouth) != null);
		dialogView().findViewById(R.id.ll_openMouth).performClick();

		waitFor(() -> toast() != null && toast().contains("开通会员失败"));
		assertFalse(prefs().getBoolean("cuIsOpenMouth", false));
		assertTrue(myCrbtNames().isEmpty());
	}

	@Test
	public void setAsCrbtWithoutLoginAsksToLogInThenOrdersForAMember() throws Exception {
		useSim("01");
		server.grantMembership(PHONE);
		EveOnlineListActivity list = onlineList(ring("1001", "晨光", "600907000001", "9178001001"));

		rowAction(list, 0, R.id.btnCailing);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(new ComponentName(app, EveShowCuLoginDialogActivity.class), next.getComponent());

		logIn(Robolectric.buildActivity(EveShowCuLoginDialogActivity.class, next).setup().get(), PHONE);
		clickInDialog("确定"); // the order of the ring asked for, once the login found a member
		waitFor(() -> dialogView() != null && withText(dialogView(), "您成功订制了《晨光》!") != null);
		assertEquals("[晨光]", myCrbtNames().toString());
	}

	// ---- ordering into my CRBT, set default, delete ----

	@Test
	public void memberOrdersRingsIntoMyCrbtThenSetsDefaultAndDeletes() throws Exception {
		EveOnlineListActivity list = memberOnlineList(ring("1001", "晨光", "600907000001", "9178001001"),
				ring("1003", "夜空", "600907000003", "9178001003"));

		rowAction(list, 0, R.id.btnCailing);
		clickInDialog("确定");
		waitFor(() -> dialogView() != null && withText(dialogView(), "您成功订制了《晨光》!") != null);
		clickInDialog("确定");
		rowAction(list, 1, R.id.btnCailing);
		clickInDialog("确定");
		waitFor(() -> dialogView() != null && withText(dialogView(), "您成功订制了《夜空》!") != null);

		EveOrderSuccDetailActivity mine = Robolectric.buildActivity(EveOrderSuccDetailActivity.class).setup().get();
		waitFor(() -> shownList(root(mine)) != null && shownList(root(mine)).getAdapter().getCount() == 2);
		assertEquals("[晨光, 夜空]", names(shownList(root(mine))).toString());

		rowAction(mine, 1, R.id.btnSetDefault);
		waitFor(() -> "设置默认彩铃成功".equals(toast()));
		assertEquals("[夜空, 晨光]", myCrbtNames().toString()); // the default comes first

		rowAction(mine, 0, R.id.btnDelete);
		clickInDialog(app.getString(R.string.dialog_ok));
		waitFor(() -> shownList(root(mine)) != null && shownList(root(mine)).getAdapter().getCount() == 1);
		assertEquals("[夜空]", names(shownList(root(mine))).toString());
	}

	@Test
	public void orderingTheSameRingTwiceIsRefused() throws Exception {
		EveOnlineListActivity list = memberOnlineList(ring("1001", "晨光", "600907000001", "9178001001"));
		rowAction(list, 0, R.id.btnCailing);
		clickInDialog("确定");
		clickInDialog("确定");

		rowAction(list, 0, R.id.btnCailing);
		clickInDialog("确定");
		waitFor(() -> "您已经订购过该彩铃，无需重复订购。".equals(toast()));
		assertEquals("[晨光]", myCrbtNames().toString());
	}

	// ---- the CU ring box ----

	@Test
	public void ringBoxListsAndPlaysItsRingsAndItsOrderNeedsTheSubscription() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		MusicUtils.playbackService = null; // bound anew by the screen
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
				Robolectric.buildService(MediaPlaybackService.class).create().get().onBind(new Intent()));
		logIn(PHONE);
		OpenMouthForCuRingBoxActivity box = Robolectric.buildActivity(OpenMouthForCuRingBoxActivity.class).setup().get();
		ListView list = (ListView) box.findViewById(R.id.list_ringbox);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		waitFor(() -> MusicUtils.playbackService != null);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("唱给你听", MusicUtils.playbackService.getCurrentRing().title);

		box.findViewById(R.id.tv_orderRingBox).performClick();
		waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.btn_dialog_open) != null);
		dialogView().findViewById(R.id.btn_dialog_open).performClick();
		waitFor(() -> toast() != null && toast().startsWith("未付费"));
		assertFalse(prefs().getBoolean("isOrder_cuRingbox_mouth", false));
		assertFalse("已订购".contentEquals(((TextView) box.findViewById(R.id.tv_orderRingBox)).getText()));
	}

	@Test
	public void ringBoxSubscriberIsShownAsOrdered() throws Exception {
		server.grantRingBox(PHONE);
		logIn(PHONE);
		OpenMouthForCuRingBoxActivity box = Robolectric.buildActivity(OpenMouthForCuRingBoxActivity.class).setup().get();
		TextView order = (TextView) box.findViewById(R.id.tv_orderRingBox);
		waitFor(() -> "已订购".contentEquals(order.getText()));
		assertTrue(prefs().getBoolean("isOrder_cuRingbox_mouth", false));
	}

	// ---- China Telecom ----

	@Test
	public void ctOrderAsksForTheVerifyCodeAndSendsIt() throws Exception {
		useSim("03");
		EveOnlineListActivity list = onlineList(ring("1006", "心跳", "600907000006", "9178001006"));
		rowAction(list, 0, R.id.btnCailing);
		waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.et_input_phnum) != null);
		((EditText) dialogView().findViewById(R.id.et_input_phnum)).setText(CT_PHONE);
		clickInDialog("确定");
		clickInDialog("立即开通"); // no monthly package yet

		waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.tv_getIdentify) != null);
		View openDialog = dialogView();
		openDialog.findViewById(R.id.tv_getIdentify).performClick();
		waitFor(() -> server.sentCode(CT_PHONE) != null);
		((EditText) openDialog.findViewById(R.id.edt_identify)).setText(server.sentCode(CT_PHONE));
		openDialog.findViewById(R.id.ll_openMouth).performClick();

		waitFor(() -> toast() != null && toast().startsWith("开通彩铃包月失败"));
		assertTrue(toast().contains("未付费"));
		assertNull("the code reached the carrier and matched", server.sentCode(CT_PHONE));
	}

	@Test
	public void memberCancelsTheMembershipFromMore() throws Exception {
		server.grantMembership(PHONE);
		logIn(PHONE);
		waitFor(() -> prefs().getBoolean("cuIsOpenMouth", false));
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		View cancel = more.findViewById(R.id.more_user_mumber_unOpenMouth);
		assertTrue(cancel.isShown());

		cancel.performClick();
		clickInDialog("确认退订");
		waitFor(() -> dialogView() != null && withText(dialogView(), "考拉铃声5元包月退订成功！") != null);
		assertFalse(prefs().getBoolean("cuIsOpenMouth", true));
		assertFalse(cancel.isShown());
	}

	// ---- log out ----

	@Test
	public void logOutClearsTheLogin() throws Exception {
		logIn(PHONE);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.more_user_quitLogin).performClick();
		clickInDialog("确定");
		waitFor(() -> !prefs().getBoolean("cuIsLogin", true));
		assertNull(prefs().getString("cuAccess_token", null));
		assertNull(prefs().getString(AppConfig.MEMBER_UUID_KEY, null));
		assertFalse(prefs().getBoolean(AppConfig.LOGIN_SUCCESS_KEY, true));
	}
}
