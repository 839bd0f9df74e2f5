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

/** Issue 6: a category's next page, the order of the category tabs. */
public class OnlineTabOrderAndPagingTest extends OnlineScreensTest {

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
}
