package com.alnoto.nemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.service.MediaPlaybackService;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Colour rings with the carriers (issue 10), from the app's screens against the carrier stand-in:
 * CU login by SMS code, membership, ordering into "my CRBT", the CU ring box, a CT order.
 */
@RunWith(RobolectricTestRunner.class)
public class CrbtTest extends CrbtTestBase {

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
}
