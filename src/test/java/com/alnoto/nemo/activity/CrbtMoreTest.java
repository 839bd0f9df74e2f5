package com.alnoto.nemo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alnoto.nemo.R;
import com.alnoto.nemo.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The China Unicom account on the More tab (issue 10): cancelling the membership, logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class CrbtMoreTest extends CrbtTestBase {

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
