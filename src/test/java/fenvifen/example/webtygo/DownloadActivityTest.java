package fenvifen.example.webtygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.alnoto.nemo.activity.Screens;
import com.alnoto.nemo.standin.SwitchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private static final String APP = "com.alnoto.nemo.activity.LauncherActivity";
    private SwitchServer server;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new SwitchServer(0);
        server.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("kaiguan_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits for the switch's answer to be handled: the privacy dialog (null), or a page started, at once
     * or once the start screen's 800 ms have passed.
     */
    private Intent await(DownloadActivity activity) {
        Screens.await(() -> Screens.dialog() != null || shadowOf(activity).peekNextStartedActivity() != null
                || !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return Screens.dialog() != null ? null : shadowOf(activity).getNextStartedActivity();
    }

    private AlertDialog dialog() {
        return (AlertDialog) Screens.dialog();
    }

    @Test
    public void appAnswerShowsPrivacyDialogThenStartsTheAppAsDoesAnUnreachableSwitch() throws Exception {
        DownloadActivity first = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertNull(await(first));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertFalse(prefs.getBoolean("haveAgreeProtocol", false));

        ShadowDialog.reset();
        DownloadActivity second = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertNull(await(second));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(APP, await(second).getComponent().getClassName());
        assertTrue(prefs.getBoolean("haveAgreeProtocol", false));

        ShadowDialog.reset();
        DownloadActivity third = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals(APP, await(third).getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(prefs.getBoolean("haveInstallAddOneTimes", false));
        assertEquals(1, server.installCount(RuntimeEnvironment.getApplication().getPackageName()));

        server.stop(); // an unreachable switch still opens the app
        assertEquals(APP, await(Robolectric.buildActivity(DownloadActivity.class).setup().get()).getComponent().getClassName());
    }

    @Test
    public void webAnswerOpensTheUrlAndIsRemembered() throws Exception {
        String page = server.url() + "h5/index.html";
        server.set(RuntimeEnvironment.getApplication().getPackageName(), "web", page, null);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        Intent intent = await(activity);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getStringExtra(DownloadActivity.URL));
        assertTrue(prefs.getBoolean("haveOpenH5OnceTime", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyLinkOpensWebgoOnItsPage() throws Exception {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertNull(await(activity));
        TextView text = Screens.texts(dialog().getWindow().getDecorView(), "《隐私政策》").get(0);
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf("《隐私政策》");
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebgoActivity.class.getName(), intent.getComponent().getClassName());
        WebgoActivity webgo = Robolectric.buildActivity(WebgoActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/yinsizc.html", shadowOf(webgo.mWvContent).getLastLoadedUrl());
    }

    @Test
    public void downloadAnswerHandsTheDownloadedApkToTheInstaller() throws Exception {
        server.set(RuntimeEnvironment.getApplication().getPackageName(), "download", null, server.url() + "files/yqcp.apk");
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        Intent install = Screens.started(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.alnoto.nemo.fileprovider/external_files/Download/yqcp.apk", install.getData().toString());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/switch/yqcp.apk")), Files.readAllBytes(
                new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yqcp.apk").toPath()));
    }

}
