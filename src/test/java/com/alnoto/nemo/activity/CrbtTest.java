package com.alnoto.nemo.activity;

import static com.alnoto.nemo.activity.Screens.await;
import static com.alnoto.nemo.activity.Screens.broadcasts;
import static com.alnoto.nemo.activity.Screens.clickInDialog;
import static com.alnoto.nemo.activity.Screens.dialog;
import static com.alnoto.nemo.activity.Screens.dialogRoot;
import static com.alnoto.nemo.activity.Screens.idle;
import static com.alnoto.nemo.activity.Screens.logIn;
import static com.alnoto.nemo.activity.Screens.names;
import static com.alnoto.nemo.activity.Screens.next;
import static com.alnoto.nemo.activity.Screens.rowAction;
import static com.alnoto.nemo.activity.Screens.shows;
import static com.alnoto.nemo.activity.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.cmmusic.MusicApiBase;
import com.alnoto.nemo.service.MediaPlaybackService;
import com.alnoto.nemo.util.AppConfig;
import com.alnoto.nemo.util.MusicUtils;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.view.EveCRBTView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/**
 * Colour rings with the carriers, from the app's start against the carrier stand-in: CU login by SMS
 * code on the More tab, membership, ordering from the online tab into "my CRBT", the CU ring box, a CT order.
 */
public class CrbtTest extends AppTest {
    private MainActivity main;

    /** the app started on a phone with a SIM of that carrier (its mobile network code) */
    private MoreActivity start(String mnc) {
        Screens.sim(mnc);
        main = Screens.startApp();
        return more();
    }

    private MoreActivity more() {
        return tab(main, 4, MoreActivity.class);
    }

    /** a CU member (as the test grants), logged in from the More tab, on the online tab's first list */
    private ListView memberOnTheOnlineTab() throws Exception {
        carrier.grantMembership(PHONE);
        logIn(start("01"), carrier, PHONE);
        await(() -> prefs().getBoolean("cuIsOpenMouth", false));
        return onlineList();
    }

    private ListView onlineList() throws Exception {
        return firstCategoryList(tab(main, AppContext.ORIGIN_ONLINE, MainOnlineRingActivity.class));
    }

    private PrefStore prefs() {
        return new PrefStore(app);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** "my CRBT", opened from the More tab, once it has loaded */
    private ListView myCrbt() {
        more().findViewById(R.id.more_user_mumber_detail).performClick();
        ListView list = next(more(), EveOrderSuccDetailActivity.class).findViewById(R.id.listView);
        View page = list;
        while (!(page.getParent() instanceof EveCRBTView)) {
            page = (View) page.getParent();
        }
        EveCRBTView pages = (EveCRBTView) page.getParent();
        await(() -> pages.getDisplayedChild() != 1); // 1: loading
        return list;
    }

    // ---- CU login ----

    @Test
    public void loginBySmsCodeStoresTheCuAccount() {
        MoreActivity more = start("01");
        assertFalse(more.findViewById(R.id.more_openRingBox).isShown());
        logIn(more, carrier, PHONE);

        PrefStore prefs = prefs();
        assertTrue(prefs.getBoolean("cuIsLogin", false));
        assertEquals(PHONE, prefs.getString("cuPhoneNumber", null));
        assertNotNull(prefs.getString("cuAccess_token", null));
        assertEquals(PHONE, prefs.getString(AppConfig.MEMBER_UUID_KEY, null));
        assertTrue(prefs.getBoolean(AppConfig.LOGIN_SUCCESS_KEY, false));
        assertTrue(shows(more, PHONE));
        assertTrue(more.findViewById(R.id.more_openRingBox).isShown());
        await(() -> !prefs().getBoolean("cuIsOpenMouth", true)); // the membership check ran: not a member
    }

    @Test
    public void loginRefusesAMalformedPhoneAndAWrongCode() {
        MoreActivity more = start("01");
        more.findViewById(R.id.more_user_loginState).performClick();
        LoginActivity login = next(more, LoginActivity.class);
        View form = login.getWindow().getDecorView();
        ((EditText) form.findViewWithTag("phone")).setText("1301234567");
        form.findViewWithTag("getCode").performClick();
        idle();
        assertEquals("请输入正确的手机号码", toast());
        assertNull(carrier.sentCode("1301234567"));

        ((EditText) form.findViewWithTag("phone")).setText(PHONE);
        form.findViewWithTag("getCode").performClick();
        await(() -> carrier.sentCode(PHONE) != null);
        ((EditText) form.findViewWithTag("code")).setText(carrier.sentCode(PHONE).equals("000000") ? "111111" : "000000");
        form.findViewWithTag("login").performClick();
        await(() -> "登录失败，请重新尝试。".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs().getBoolean("cuIsLogin", false));
        assertNull(prefs().getString("cuAccess_token", null));
    }

    // ---- membership: the gate before ordering, opening it, cancelling it ----

    @Test
    public void setAsCrbtAsNonMemberOffersMembershipWhichIsAnsweredUnpaid() throws Exception {
        logIn(start("01"), carrier, PHONE);
        await(() -> !prefs().getBoolean("cuIsOpenMouth", true));

        rowAction(onlineList(), "晨光", R.id.btnCailing);
        await(() -> dialog() != null && dialogRoot().findViewById(R.id.ll_openMouth) != null);
        assertFalse(dialogRoot().findViewById(R.id.ll_getIdentify).isShown());
        dialogRoot().findViewById(R.id.ll_openMouth).performClick();

        await(() -> toast() != null && toast().contains("开通会员失败"));
        assertFalse(prefs().getBoolean("cuIsOpenMouth", false));
        assertTrue(names(myCrbt()).isEmpty());
    }

    @Test
    public void setAsCrbtWithoutLoginAsksToLogInThenOrdersForAMember() throws Exception {
        carrier.grantMembership(PHONE);
        start("01");
        MainOnlineRingActivity tab = tab(main, AppContext.ORIGIN_ONLINE, MainOnlineRingActivity.class);

        rowAction(firstCategoryList(tab), "晨光", R.id.btnCailing);
        logIn(next(tab, EveShowCuLoginDialogActivity.class), carrier, PHONE);
        clickInDialog("确定"); // the order of the ring asked for, once the login found a member
        await(() -> dialog() != null && shows(dialogRoot(), "您成功订制了《晨光》!"));
        assertEquals("[晨光]", names(myCrbt()).toString());
    }

    @Test
    public void memberCancelsTheMembershipFromMore() throws Exception {
        memberOnTheOnlineTab();
        View cancel = more().findViewById(R.id.more_user_mumber_unOpenMouth);
        assertTrue(cancel.isShown());

        cancel.performClick();
        clickInDialog("确认退订");
        await(() -> dialog() != null && shows(dialogRoot(), "考拉铃声5元包月退订成功！"));
        assertFalse(prefs().getBoolean("cuIsOpenMouth", true));
        assertFalse(cancel.isShown());
    }

    // ---- ordering into my CRBT, set default, delete ----

    @Test
    public void memberOrdersRingsIntoMyCrbtThenSetsDefaultAndDeletes() throws Exception {
        ListView online = memberOnTheOnlineTab();
        for (String name : new String[] {"晨光", "夜空"}) {
            rowAction(online, name, R.id.btnCailing);
            clickInDialog("确定");
            await(() -> dialog() != null && shows(dialogRoot(), "您成功订制了《" + name + "》!"));
            clickInDialog("确定");
        }
        ListView mine = myCrbt();
        assertEquals("[晨光, 夜空]", names(mine).toString());

        rowAction(mine, "夜空", R.id.btnSetDefault);
        await(() -> "设置默认彩铃成功".equals(toast()));
        assertEquals("[夜空, 晨光]", names(myCrbt()).toString()); // the default comes first

        int told = broadcasts(MusicApiBase.ORDER_PACKAGE).size();
        rowAction(mine, "晨光", R.id.btnDelete);
        clickInDialog(app.getString(R.string.dialog_ok));
        await(() -> broadcasts(MusicApiBase.ORDER_PACKAGE).size() > told); // deleted at the carrier
        assertEquals("[夜空]", names(myCrbt()).toString());
    }

    @Test
    public void orderingTheSameRingTwiceIsRefused() throws Exception {
        ListView online = memberOnTheOnlineTab();
        rowAction(online, "晨光", R.id.btnCailing);
        clickInDialog("确定");
        clickInDialog("确定");

        rowAction(online, "晨光", R.id.btnCailing);
        clickInDialog("确定");
        await(() -> "您已经订购过该彩铃，无需重复订购。".equals(toast()));
        assertEquals("[晨光]", names(myCrbt()).toString());
    }

    // ---- the CU ring box ----

    /** the ring box screen, opened from the More tab once logged in */
    private OpenMouthForCuRingBoxActivity ringBox() {
        logIn(start("01"), carrier, PHONE);
        more().findViewById(R.id.more_openRingBox).performClick();
        return next(more(), OpenMouthForCuRingBoxActivity.class);
    }

    @Test
    public void ringBoxListsAndPlaysItsRingsAndItsOrderNeedsTheSubscription() {
        OpenMouthForCuRingBoxActivity box = ringBox();
        ListView list = (ListView) box.findViewById(R.id.list_ringbox);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && MusicUtils.playbackService != null);

        list.performItemClick(list.getChildAt(0), 0, 0); // 唱给你听, tone 600907300001: played until it ends
        await(() -> {
            for (Intent stop : broadcasts(MediaPlaybackService.ACTION_PLAYER_STOP)) {
                if (stop.getStringExtra("path").startsWith(carrier.url() + "files/600907300001.wav")) return true;
            }
            return false;
        });

        box.findViewById(R.id.tv_orderRingBox).performClick();
        await(() -> dialog() != null && dialogRoot().findViewById(R.id.btn_dialog_open) != null);
        dialogRoot().findViewById(R.id.btn_dialog_open).performClick();
        await(() -> toast() != null && toast().startsWith("未付费"));
        assertFalse(prefs().getBoolean("isOrder_cuRingbox_mouth", false));
        assertFalse("已订购".contentEquals(((TextView) box.findViewById(R.id.tv_orderRingBox)).getText()));
    }

    @Test
    public void ringBoxSubscriberIsShownAsOrdered() {
        carrier.grantRingBox(PHONE);
        TextView order = (TextView) ringBox().findViewById(R.id.tv_orderRingBox);
        await(() -> "已订购".contentEquals(order.getText()));
        assertTrue(prefs().getBoolean("isOrder_cuRingbox_mouth", false));
    }

    // ---- China Telecom ----

    @Test
    public void ctOrderAsksForTheVerifyCodeAndSendsIt() throws Exception {
        start("03");
        rowAction(onlineList(), "晨光", R.id.btnCailing);
        await(() -> dialog() != null && dialogRoot().findViewById(R.id.et_input_phnum) != null);
        ((EditText) dialogRoot().findViewById(R.id.et_input_phnum)).setText(CT_PHONE);
        clickInDialog("确定");
        clickInDialog("立即开通"); // no monthly package yet

        await(() -> dialog() != null && dialogRoot().findViewById(R.id.tv_getIdentify) != null);
        View openDialog = dialogRoot();
        assertTrue(openDialog.findViewById(R.id.ll_getIdentify).isShown());
        openDialog.findViewById(R.id.tv_getIdentify).performClick();
        await(() -> carrier.sentCode(CT_PHONE) != null);
        ((EditText) openDialog.findViewById(R.id.edt_identify)).setText(carrier.sentCode(CT_PHONE));
        openDialog.findViewById(R.id.ll_openMouth).performClick();

        await(() -> toast() != null && toast().startsWith("开通彩铃包月失败"));
        assertTrue(toast().contains("未付费"));
        assertNull("the code reached the carrier and matched", carrier.sentCode(CT_PHONE));
    }
}
