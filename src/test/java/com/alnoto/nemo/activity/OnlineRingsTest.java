package com.alnoto.nemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.standin.NemoServer;
import com.alnoto.nemo.view.EveOnlineListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 6: the online rings screens against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRingsTest {
    private NemoServer server;
    private JSONObject catalogue;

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

    // ---- what the server holds ----

    private JSONObject category(String field, String value) throws Exception {
        JSONArray all = catalogue.getJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            if (value.equals(all.getJSONObject(i).optString(field))) return all.getJSONObject(i);
        }
        throw new AssertionError("no category " + value);
    }

    private JSONObject ring(String id) throws Exception {
        JSONArray all = catalogue.getJSONArray("rings");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) return all.getJSONObject(i);
        }
        return null;
    }

    /** the names a category lists, its items in order */
    private List<String> itemNames(JSONObject category) throws Exception {
        List<String> names = new ArrayList<String>();
        JSONArray items = category.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = ring(items.getString(i));
            names.add(item != null ? item.getString("name") : category("id", items.getString(i)).getString("name"));
        }
        return names;
    }

    // ---- waiting for the app's background tasks ----

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static Intent awaitStarted(final Activity activity) throws Exception {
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
    private static List<String> shownNames(ListView list) {
        List<String> names = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof EveCategoryEntry && !"more".equals(((EveCategoryEntry) item).getType()))
                names.add(((EveCategoryEntry) item).getName());
        }
        return names;
    }

    private static Callable<Boolean> shows(final ListView list, final List<String> names) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shownNames(list).equals(names);
            }
        };
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tap(View grid, View child) {
        long t = SystemClock.uptimeMillis();
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void drag(View grid, View from, View to) {
        long t = SystemClock.uptimeMillis();
        float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
        float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static List<String> tabTitles(Activity activity) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.hor_tab)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    // ---- the jobs ----

    @Test
    public void onlineTabListsTheRingsOfItsFirstCategoryFromTheServer() throws Exception {
        MainOnlineRingActivity main = open(MainOnlineRingActivity.class, null);
        ListView list = (ListView) main.findViewById(R.id.categoryListView);
        waitFor(shows(list, itemNames(category("key", "nemo_remen"))));
    }

    @Test
    public void aCategoryOpensItsListAndTheEndOfTheListLoadsTheNextPageOnce() throws Exception {
        MainOnlineRingActivity main = open(MainOnlineRingActivity.class, null);
        final ListView tab = (ListView) main.findViewById(R.id.categoryListView);
        waitFor(shows(tab, itemNames(category("key", "nemo_remen"))));

        // the chart button in the first tab's header opens the chart's list
        main.findViewById(R.id.head_hotest).performClick();
        EveOnlineListActivity chart = open(EveOnlineListActivity.class, awaitStarted(main));
        final ListView list = (ListView) chart.findViewById(R.id.categoryListView);
        List<String> all = itemNames(category("key", "nemo_zuirebang"));
        int pageSize = catalogue.getInt("pageSize");
        assertTrue("the chart holds more than one page", all.size() > pageSize);
        assertEquals(all.subList(0, pageSize), shownNames(list).subList(0, pageSize));

        // several scroll callbacks at the bottom before the next page arrives: one request only
        for (int i = 0; i < 3; i++) {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 20000);
        }
        waitFor(shows(list, all));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(all, shownNames(list));
    }

    @Test
    public void reorderingTheCategoryTabsChangesTheTabOrder() throws Exception {
        MainOnlineRingActivity main = open(MainOnlineRingActivity.class, null);
        List<String> before = tabTitles(main);

        main.findViewById(R.id.add_btn).performClick();
        Intent request = awaitStarted(main);
        EveOrderCategoryActivity order = open(EveOrderCategoryActivity.class, request);
        // the categories the server offers to add
        ListView offered = (ListView) order.findViewById(R.id.orderListView);
        assertEquals(itemNames(category("key", "nemo_cust")), shownNames(offered));

        GridView grid = (GridView) order.findViewById(R.id.orderGridView);
        drag(grid, grid.getChildAt(3), grid.getChildAt(4));
        order.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(order).getResultIntent());

        List<String> expected = new ArrayList<String>(before);
        expected.add(4, expected.remove(3));
        assertEquals(expected, tabTitles(main));
    }

    @Test
    public void leavingTheOrderScreenUnchangedReturnsNoResult() throws Exception {
        MainOnlineRingActivity main = open(MainOnlineRingActivity.class, null);
        main.findViewById(R.id.add_btn).performClick();
        EveOrderCategoryActivity order = open(EveOrderCategoryActivity.class, awaitStarted(main));
        order.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(order).getResultCode());
    }

    private EveOnlineSearchActivity search(String keyword) {
        EveOnlineSearchActivity activity = open(EveOnlineSearchActivity.class, null);
        ((EditText) activity.findViewById(R.id.searchEdit)).setText(keyword);
        activity.findViewById(R.id.searchBtn).performClick();
        return activity;
    }

    @Test
    public void searchingAKeywordListsTheMatchingRings() throws Exception {
        String keyword = catalogue.getJSONArray("hotKeywords").getJSONObject(0).getString("name");
        List<String> matching = new ArrayList<String>();
        JSONArray rings = catalogue.getJSONArray("rings");
        for (int i = 0; i < rings.length(); i++) {
            JSONObject r = rings.getJSONObject(i);
            if (r.getString("name").contains(keyword) || r.getString("singer").contains(keyword))
                matching.add(r.getString("name"));
        }
        assertTrue(matching.size() > 0);

        EveOnlineSearchActivity activity = search(keyword);
        EveOnlineListActivity results = open(EveOnlineListActivity.class, awaitStarted(activity));
        assertEquals(matching, shownNames((ListView) results.findViewById(R.id.categoryListView)));
    }

    @Test
    public void anEmptyKeywordIsRefusedAndAKeywordWithoutMatchOpensNothing() throws Exception {
        EveOnlineSearchActivity empty = search("   ");
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(shadowOf(empty).getNextStartedActivity());

        final EveOnlineSearchActivity none = search("zzzz-no-such-ring");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "查询结果为空".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void aRingsPageShowsItsNameSingerAndImage() throws Exception {
        JSONObject ring = catalogue.getJSONArray("rings").getJSONObject(0);
        // the ring as NotificationService fetches it and hands it to the page
        EveCategoryEntry entry = new EveCategoryEntry();
        assertTrue(new EveOnlineApiImpl().addEntry(ring.getString("id"), entry));
        Bundle extras = new Bundle();
        extras.putParcelable("ring", entry);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleRingActivity.class).putExtras(extras);

        SingleRingActivity page = open(SingleRingActivity.class, intent);
        assertEquals(ring.getString("name"), ((TextView) page.findViewById(R.id.titleView)).getText().toString());
        assertEquals(ring.getString("singer"), ((TextView) page.findViewById(R.id.subTitleView)).getText().toString());
        final ImageView image = (ImageView) page.findViewById(R.id.iconView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0;
            }
        });
    }

    @Test
    public void aThemeOpensItsDetailPageWithItsRings() throws Exception {
        MainOnlineRingActivity main = open(MainOnlineRingActivity.class, null);
        JSONObject theme = category("key", "nemo_theme");
        // a theme row in a list is queried the way EveOnlineListView queries a tapped category
        EveCategoryEntry entry = new EveCategoryEntry();
        entry.setId(theme.getString("id"));
        entry.setType(theme.getString("type"));
        entry.setFileKey("category");
        entry.setName(theme.getString("name"));
        new EveOnlineListView.QueryCategoryTask(main, R.string.online_loading, 0).execute(new EveCategoryEntry[]{entry});

        EveThemeDetailActivity detail = open(EveThemeDetailActivity.class, awaitStarted(main));
        List<String> rings = itemNames(theme).subList(0, 3);
        int[] rows = {R.id.itemPhoneRing, R.id.itemSMSRing, R.id.itemAlarmRing};
        for (int i = 0; i < 3; i++) {
            TextView title = (TextView) detail.findViewById(rows[i]).findViewById(R.id.titleView);
            assertEquals(rings.get(i), title.getText().toString());
        }
    }

    @Test
    public void aServerErrorShowsTheErrorView() throws Exception {
        server.stop();
        final MainOnlineRingActivity main = open(MainOnlineRingActivity.class, null);
        final View error = main.findViewById(R.id.errorView);
        assertNotNull(error);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error.isShown();
            }
        });
        server = new NemoServer(0);
        server.start();
    }
}
