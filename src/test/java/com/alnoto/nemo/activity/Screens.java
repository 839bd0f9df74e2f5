package com.alnoto.nemo.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the local and More-tab tests do on screens: wait for the app's threads, find texts, click. */
final class Screens {

	private Screens() {
	}

	/** Runs the main looper until the condition holds (the app's work runs on its own threads too). */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The program's start for a user who granted its permissions: LauncherActivity, SplashActivity, MainActivity. */
	static MainActivity startApp() {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		return next(next(launcher, SplashActivity.class), MainActivity.class);
	}

	/** The screen of a tab of the main screen, shown as a tap on the tab shows it. */
	static <T extends Activity> T tab(MainActivity main, int index, Class<T> type) {
		main.setCurrentTab(index);
		idle();
		return type.cast(main.getLocalActivityManager().getCurrentActivity());
	}

	/** Opens the screen's option menu (the menu key) and clicks the button or text item of that menu item. */
	static void openFromMenu(EveBaseActivity screen, int itemId) {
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
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = menuView(((ViewGroup) root).getChildAt(i), itemId);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The activity the given one started last, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static List<TextView> texts(View root, String text) {
		List<TextView> found = new ArrayList<TextView>();
		collect(root, text, found);
		return found;
	}

	private static void collect(View view, String text, List<TextView> found) {
		if (view instanceof TextView && view.isShown()
				&& ((TextView) view).getText().toString().contains(text)) {
			found.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text, found);
			}
		}
	}

	static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	static boolean shows(View root, String text) {
		return !texts(root, text).isEmpty();
	}

	/** Clicks the shown view of that text in the activity or, when given, in its latest dialog. */
	static void click(View root, String text) {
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

	static View dialogRoot() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return dialog.getWindow().getDecorView();
	}

	/** The row (a direct child of the list) that shows the text; the list scrolls to it if needed. */
	static View row(ViewGroup list, String text) {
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

	/** A finger's tap: down and up at the same place (for views that act on touch, not on click). */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		idle();
	}
}
