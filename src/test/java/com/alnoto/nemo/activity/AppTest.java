package com.alnoto.nemo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.service.MediaPlaybackService;
import com.alnoto.nemo.standin.CarrierServer;
import com.alnoto.nemo.standin.MediaStoreProvider;
import com.alnoto.nemo.standin.NemoServer;
import com.alnoto.nemo.standin.UploadServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What every test of the app starts from: a fresh process of the app on a device with its storage mounted, the
 * media store, and the playback service that binding hands over (Robolectric creates none), against the
 * stand-ins of the app's server, the carriers and the upload host, each on a free port its setting points at.
 */
/* a tall screen, so that the rows of the lists are laid out; MediaStore volumes as on a device */
@Config(qualifiers = "h3000dp", shadows = ShadowMediaStoreVolumes.class)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** a China Unicom line, and a China Telecom one */
    protected static final String PHONE = "13012345678";
    protected static final String CT_PHONE = "13312345678";

    protected Application app;
    protected NemoServer nemo;
    protected CarrierServer carrier;
    protected UploadServer upload;
    protected ServiceController<MediaPlaybackService> playback;
    protected JSONObject catalogue;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Screens.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        playback = Robolectric.buildService(MediaPlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                playback.get().onBind(new Intent()));
        nemo = new NemoServer(0);
        carrier = new CarrierServer(0);
        upload = new UploadServer(0);
        nemo.start();
        carrier.start();
        upload.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nemo_server_url", nemo.url())
                .putString("carrier_server_url", carrier.url()).putString("upload_server_url", upload.url()).commit();
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/nemo/catalogue.json")),
                StandardCharsets.UTF_8));
    }

    /**
     * The servers stop; the app's start threads and its tasks end before the next test's process begins (a late
     * one would see this test's device, such as its storage folder, in the next test).
     */
    @After
    public void endApp() throws Exception {
        nemo.stop();
        carrier.stop();
        upload.stop();
        playback.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("startBackgroundWork") || thread.getName().equals("MediaScan")) {
                thread.join(60000);
            }
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Screens.await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    // ---- the online screens ----

    /** the main screen's 在线铃声 tab */
    protected MainOnlineRingActivity onlineTab() {
        return Screens.tab(Screens.startApp(), AppContext.ORIGIN_ONLINE, MainOnlineRingActivity.class);
    }

    /** the list of the online tab's first category, once the server's rings are in it */
    protected ListView firstCategoryList(MainOnlineRingActivity tab) throws Exception {
        ListView list = (ListView) tab.findViewById(R.id.categoryListView);
        List<String> names = itemNames(category("key", "nemo_remen"));
        Screens.await(() -> Screens.names(list).equals(names));
        return list;
    }

    protected static void drag(View grid, View from, View to) {
        long t = SystemClock.uptimeMillis();
        float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
        float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    protected static List<String> tabTitles(Activity activity) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.hor_tab)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    // ---- what the server holds ----

    protected JSONObject category(String field, String value) throws Exception {
        JSONArray all = catalogue.getJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            if (value.equals(all.getJSONObject(i).optString(field))) return all.getJSONObject(i);
        }
        throw new AssertionError("no category " + value);
    }

    protected JSONObject ring(String id) throws Exception {
        JSONArray all = catalogue.getJSONArray("rings");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) return all.getJSONObject(i);
        }
        return null;
    }

    /** the names a category lists, its items in order */
    protected List<String> itemNames(JSONObject category) throws Exception {
        List<String> names = new ArrayList<String>();
        JSONArray items = category.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = ring(items.getString(i));
            names.add(item != null ? item.getString("name") : category("id", items.getString(i)).getString("name"));
        }
        return names;
    }
}
