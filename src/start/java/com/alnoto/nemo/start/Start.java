package com.alnoto.nemo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoto.nemo.standin.MediaStoreProvider;
import com.alnoto.nemo.standin.StandIns;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;

/**
 * Starts the app under Robolectric from a launcher activity of the manifest (the first one, or the
 * class named as the first argument), follows the activities it starts and prints each screen:
 * the activity's class and the texts it shows, dialogs included. The stand-in servers are started
 * first, on 127.0.0.1.
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("nemo.start.activity", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void show() throws Exception {
            StandIns.startAll();
            // the device: storage mounted with room, and a MediaStore to scan into
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            Application app = RuntimeEnvironment.getApplication();
            String name = System.getProperty("nemo.start.activity", "");
            if (name.isEmpty()) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(app.getPackageName());
                List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
                name = launchers.get(0).activityInfo.name;
            }
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);

            Intent intent = new Intent().setClassName(app, name);
            for (int step = 0; step < 8 && intent != null; step++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                intent = awaitStarted(app);
                print(activity);
            }
        }

        private static Intent awaitStarted(Application app) throws InterruptedException {
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) return next;
                Thread.sleep(50);
            }
            return null;
        }

        private static void print(Activity activity) {
            System.out.println("== " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            texts(activity.getWindow().getDecorView(), "  ");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("  [dialog]");
                    texts(dialog.getWindow().getDecorView(), "    ");
                }
            }
            ShadowDialog.reset();
        }

        private static void texts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println(indent + text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), indent);
            }
        }
    }
}
