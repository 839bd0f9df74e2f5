package com.alnoto.nemo.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.api.UserInfo;
import com.alnoto.nemo.contacts.ContactsManager;
import com.alnoto.nemo.ringbox.RingBoxManager;
import com.alnoto.nemo.standin.CarrierServer;
import com.alnoto.nemo.util.MusicUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** What the tests do on the app's screens: start it, wait for its threads, find texts, click. */
public final class Screens {

	/** The one limit of every wait: generous, as the app's threads and servers may be slow on a busy machine. */
	private static final long TIMEOUT_MS = 60000;

	private Screens() {
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	/** Runs the main looper (its clock standing still) until the condition holds: the app's work runs on its own threads too. */
	public static void await(Check condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			while (true) {
				idle();
				if (condition.holds()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * What a new process of the app starts with: its statics outlive Robolectric's application between tests,
	 * so those that a start fills are set back.
	 */
	static void freshProcess() throws Exception {
		AppContext.ringDatabase = null;
		AppContext.ringBox = null;
		AppContext.contactsManager = null;
		AppContext.scanReady = AppContext.systemReady = AppContext.systemScanReady = false;
		AppContext.scanFinished = AppContext.ringsLoaded = AppContext.themesLoading = false;
		AppContext.originTab = -1;
		StorageConfig.cacheDir = StorageConfig.downloadDir = StorageConfig.themeDir = StorageConfig.cacheFile = null;
		StorageConfig.cacheFile2 = StorageConfig.musicCacheDir = StorageConfig.musicDir = StorageConfig.imageDir = null;
		EveBaseActivity.mActivityCount = 0;
		EveBaseActivity.prefStore = null;
		MusicUtils.playbackService = null;
		MusicUtils.currentRingtone = MusicUtils.currentRingtone2 = MusicUtils.currentNotification = null;
		MusicUtils.currentNotification2 = MusicUtils.currentAlarm = MusicUtils.currentSms = null;
		MusicUtils.ringtoneType2 = MusicUtils.notificationType2 = MusicUtils.smsType = -1;
		UserInfo.imsi0 = UserInfo.imsi1 = null;
		UserInfo.simCount = UserInfo.cmSimCount = UserInfo.cuSimCount = UserInfo.ctSimCount = UserInfo.defaultSim = 0;
		UserInfo.cmSlot = UserInfo.cuSlot = UserInfo.ctSlot = UserInfo.insertSim = -1;
		UserInfo.carrierType = UserInfo.crbtOpen = -1;
		for (Field field : new Field[] {RingBoxManager.class.getDeclaredField("instance"),
				RingBoxManager.class.getDeclaredField("systemRingUri"), RingBoxManager.class.getDeclaredField("lastRingUrl"),
				ContactsManager.class.getDeclaredField("instance")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** The phone's SIM: its IMSI (460 + the carrier's code), as the telephony service reports it. */
	public static void sim(String mnc) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460" + mnc + "1234567890");
	}

	/** The program's start for a user who granted its permissions: LauncherActivity, SplashActivity, MainActivity, its start work done. */
	public static MainActivity startApp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		MainActivity main = next(next(launcher, SplashActivity.class), MainActivity.class);
		await(() -> AppContext.scanFinished && AppContext.ringBox != null && AppContext.contactsManager != null);
		return main;
	}

	/** The screen of a tab of the main screen, shown as a tap on the tab shows it. */
	public static <T extends Activity> T tab(MainActivity main, int index, Class<T> type) {
		main.setCurrentTab(index);
		idle();
		return type.cast(main.getLocalActivityManager().getCurrentActivity());
	}

	/** Logs in from the More tab as a user does: the phone, "get code", the code the SMS brought, "login". */
	public static void logIn(MoreActivity more, CarrierServer carrier, String phone) {
		more.findViewById(R.id.more_user_loginState).performClick();
		logIn(next(more, LoginActivity.class), carrier, phone);
	}

	/** Fills a login form (LoginActivity's, or the one shown while ordering) and waits for it to close. */
	static void logIn(Activity form, CarrierServer carrier, String phone) {
		View root = form.getWindow().getDecorView();
		((EditText) root.findViewWithTag("phone")).setText(phone);
		root.findViewWithTag("getCode").performClick();
		await(() -> carrier.sentCode(phone) != null);
		((EditText) root.findViewWithTag("code")).setText(carrier.sentCode(phone));
		root.findViewWithTag("login").performClick();
		await(form::isFinishing);
	}

	/** Opens the screen's option menu (the menu key) and clicks the button or text item of that menu item. */
	public static void openFromMenu(EveBaseActivity screen, int itemId) {
		screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		View item = menuView(screen.getWindow().getDecorView(), itemId);
		assertNotNull(item);
		item.performClick();
		idle();
	}

	private static View menuView(View root, int itemId) {
		if (root.getTag() instanceof MenuItem && ((MenuItem) root.getTag()).getItemId() == itemId) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = menuView(((ViewGroup) root).getChildAt(i), itemId);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The intent of the next activity the given one starts (waited for: some are started by the app's tasks). */
	public static Intent started(Activity from) {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The activity the given one started next, built and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The shown text views that hold the text. */
	public static List<TextView> texts(View root, String text) {
		List<TextView> found = new ArrayList<TextView>();
		collect(root, text, found);
		return found;
	}

	private static void collect(View view, String text, List<TextView> found) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
			found.add((TextView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), text, found);
		}
	}

	public static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	public static boolean shows(View root, String text) {
		return !texts(root, text).isEmpty();
	}

	/** Clicks the shown view of that text (the one of exactly that text, if several hold it). */
	public static void click(View root, String text) {
		List<TextView> found = texts(root, text);
		if (found.isEmpty()) {
			throw new AssertionError("no \"" + text + "\" shown");
		}
		TextView target = found.get(0);
		for (TextView view : found) {
			target = view.getText().toString().equals(text) && !target.getText().toString().equals(text) ? view : target;
		}
		target.performClick();
		idle();
	}

	/** The latest dialog, if it is showing. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static View dialogRoot() {
		assertNotNull("no dialog", dialog());
		return dialog().getWindow().getDecorView();
	}

	/** Waits for the latest dialog to show the text, and clicks it. */
	public static void clickInDialog(String text) {
		await(() -> dialog() != null && shows(dialogRoot(), text));
		click(dialogRoot(), text);
	}

	/** The row (a direct child of the list) that shows the text; the list scrolls to it if needed. */
	public static View row(ViewGroup list, String text) {
		for (int at = -1; at < (list instanceof AbsListView ? ((AbsListView) list).getCount() : 0); at++) {
			if (at >= 0) {
				((AbsListView) list).setSelection(at);
				idle();
			}
			for (int i = 0; i < list.getChildCount(); i++) {
				if (!texts(list.getChildAt(i), text).isEmpty()) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row \"" + text + "\"");
	}

	/** Presses one of a row's actions, opened with its option button when they are not shown. */
	public static void rowAction(ViewGroup list, String text, int button) {
		View shown = row(list, text).findViewById(button);
		if (shown == null || !shown.isShown()) {
			row(list, text).findViewById(R.id.btnOption).performClick();
			idle();
		}
		row(list, text).findViewById(button).performClick();
		idle();
	}

	/** The names of the entries a list holds, without headers and the "more" row. */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof EveCategoryEntry && !"more".equals(((EveCategoryEntry) item).getType())) {
				names.add(((EveCategoryEntry) item).getName());
			}
		}
		return names;
	}

	/** The broadcasts of that action the app sent (its threads too). */
	public static List<Intent> broadcasts(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		List<Intent> found = new ArrayList<Intent>();
		synchronized (sent) {
			for (Intent intent : sent) {
				if (action.equals(intent.getAction())) {
					found.add(intent);
				}
			}
		}
		return found;
	}

	/** A finger's tap: down and up at the same place (for views that act on touch, not on click). */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		idle();
	}

	/**
	 * What the players write to the (shadow) audio track, which takes PCM at once without playing it: a ring "plays"
	 * as fast as it decodes. hold(n) keeps the writer inside its n-th write until release(), to look at a ring mid-play.
	 */
	public static final class Pcm implements ShadowAudioTrack.OnAudioDataWrittenListener {
		public final AtomicInteger writes = new AtomicInteger();
		public final AtomicInteger bytes = new AtomicInteger();
		public volatile int peak;
		public volatile Thread writer;
		private final Set<Thread> writers = ConcurrentHashMap.newKeySet();
		private volatile CountDownLatch gate;
		private volatile int holdAt;

		public Pcm() {
			ShadowAudioTrack.addAudioDataListener(this);
		}

		@Override
		public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
			writer = Thread.currentThread();
			writers.add(writer);
			for (int i = 0; i + 1 < data.length; i += 2) {
				peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
			}
			bytes.addAndGet(data.length);
			CountDownLatch held = gate;
			if (writes.incrementAndGet() == holdAt && held != null) {
				try {
					held.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		public Pcm hold(int write) {
			holdAt = write;
			gate = new CountDownLatch(1);
			return this;
		}

		public void release() {
			if (gate != null) {
				gate.countDown();
			}
		}

		/** Lets the writer go and stops listening; waits for the writer threads (their rings stopped) to end. */
		public void close() throws InterruptedException {
			release();
			ShadowAudioTrack.removeAudioDataListener(this);
			for (Thread thread : writers) {
				thread.join(TIMEOUT_MS);
			}
		}
	}
}
