package com.alnoto.nemo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.standin.NemoServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The online rings screens as the user reaches them from the main screen, against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnlineScreensTest {
    protected NemoServer server;
    protected JSONObject catalogue;

    @Before
    public void startServer() throws Exception {
        server = new NemoServer(0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("nemo_server_url", server.url()).commit();
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/nemo/catalogue.json")),
                StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- the screens ----

    /** the main screen, reached from the launcher with the app's permissions granted */
    protected MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return Screens.startApp();
    }

    /** the main screen's 在线铃声 tab */
    protected MainOnlineRingActivity onlineTab() {
        return Screens.tab(startMain(), AppContext.ORIGIN_ONLINE, MainOnlineRingActivity.class);
    }

    /** the list of the online tab's first category, once the server's rings are in it */
    protected ListView firstCategoryList(MainOnlineRingActivity tab) throws Exception {
        ListView list = (ListView) tab.findViewById(R.id.categoryListView);
        waitFor(shows(list, itemNames(category("key", "nemo_remen"))));
        return list;
    }

    /** the row of a list that shows a ring of that name */
    protected static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.titleView);
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** presses one of the row's actions, opened with its option button when they are not shown */
    protected static void rowAction(ListView list, String name, int button) {
        if (!row(list, name).findViewById(R.id.viewOption).isShown()) {
            row(list, name).findViewById(R.id.btnOption).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        row(list, name).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    // ---- waiting for the app's background tasks ----

    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    protected static Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** the names of the entries a list shows, without headers and the "more" row */
    protected static List<String> shownNames(ListView list) {
        List<String> names = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof EveCategoryEntry && !"more".equals(((EveCategoryEntry) item).getType()))
                names.add(((EveCategoryEntry) item).getName());
        }
        return names;
    }

    protected static Callable<Boolean> shows(final ListView list, final List<String> names) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shownNames(list).equals(names);
            }
        };
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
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
}
