package com.alnoto.nemo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.alnoto.nemo.standin.CarrierServer;
import com.alnoto.nemo.util.PrefStore;
import com.alnoto.nemo.view.EveCRBTView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the colour-ring tests (issue 10) share: the carrier stand-in on port 0 with the
 * carrier_server_url setting pointed at it, and a user's steps on the app's screens.
 */
public abstract class CrbtTestBase {
	protected static final String PHONE = "13012345678";
	protected static final String CT_PHONE = "13312345678";

	protected Application app;
	protected CarrierServer server;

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
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	protected PrefStore prefs() {
		return new PrefStore(app);
	}

	protected static View find(View root, Object tag) {
		return root.findViewWithTag(tag);
	}

	/** the shown view whose text is the given one, in the latest dialog or else the activity */
	protected static View withText(View root, String text) {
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

	protected static View dialogView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
	}

	protected static void clickInDialog(String text) throws InterruptedException {
		waitFor(() -> dialogView() != null && withText(dialogView(), text) != null);
		withText(dialogView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** logs in on LoginActivity as a user does: the phone, "get code", the code from the SMS, "login" */
	protected void logIn(String phone) throws InterruptedException {
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone);
	}

	protected void logIn(Activity activity, String phone) throws InterruptedException {
		((EditText) find(root(activity), "phone")).setText(phone);
		find(root(activity), "getCode").performClick();
		waitFor(() -> server.sentCode(phone) != null);
		((EditText) find(root(activity), "code")).setText(server.sentCode(phone));
		find(root(activity), "login").performClick();
		waitFor(activity::isFinishing);
	}

	/** the phone's SIM is of the carrier (IMSI 460 + mnc) */
	protected void useSim(String mnc) {
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460" + mnc + "1234567890");
		UserInfo.initPhoneInfo(); // as the app's start reads the SIMs
		UserInfo.setCarrierType(-1);
	}

	protected static EveCategoryEntry ring(String id, String name, String opMusicId, String contentId) {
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
	protected EveOnlineListActivity onlineList(EveCategoryEntry... rings) {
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
	protected EveOnlineListActivity memberOnlineList(EveCategoryEntry... rings) throws InterruptedException {
		useSim("01");
		server.grantMembership(PHONE);
		logIn(PHONE);
		waitFor(() -> prefs().getBoolean("cuIsOpenMouth", false));
		return onlineList(rings);
	}

	/** opens a row's options and presses the button with the id (the row's list is the shown one) */
	protected static void rowAction(Activity activity, int row, int buttonId) throws InterruptedException {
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

	protected static ListView shownList(View root) {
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
	protected ArrayList<String> myCrbtNames() throws InterruptedException {
		EveOrderSuccDetailActivity activity = Robolectric.buildActivity(EveOrderSuccDetailActivity.class).setup().get();
		EveCRBTView view = crbtView(root(activity));
		waitFor(() -> view.getDisplayedChild() != 1); // 1: loading
		ListView list = shownList(view);
		return list == null ? new ArrayList<String>() : names(list);
	}

	protected static EveCRBTView crbtView(View root) {
		if (root instanceof EveCRBTView)
			return (EveCRBTView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			EveCRBTView found = crbtView(((ViewGroup) root).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	protected static ArrayList<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((EveCategoryEntry) list.getAdapter().getItem(i)).getName());
		return names;
	}

}
