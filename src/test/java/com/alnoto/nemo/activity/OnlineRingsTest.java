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

/** Issue 6: the online tab, search, a ring's page, a theme's page, a server error. */
public class OnlineRingsTest extends OnlineScreensTest {

    @Test
    public void onlineTabListsTheRingsOfItsFirstCategoryFromTheServer() throws Exception {
        MainOnlineRingActivity main = open(MainOnlineRingActivity.class, null);
        ListView list = (ListView) main.findViewById(R.id.categoryListView);
        waitFor(shows(list, itemNames(category("key", "nemo_remen"))));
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
