package com.alnoto.nemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alnoto.nemo.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Issue 6: a category's next page, the order of the category tabs. */
public class OnlineTabOrderAndPagingTest extends OnlineScreensTest {

    @Test
    public void aCategoryOpensItsListAndTheEndOfTheListLoadsTheNextPageOnce() throws Exception {
        MainOnlineRingActivity tab = onlineTab();
        firstCategoryList(tab);

        // the chart button in the first tab's header opens the chart's list
        tab.findViewById(R.id.head_hotest).performClick();
        EveOnlineListActivity chart = open(EveOnlineListActivity.class, awaitStarted(tab));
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
        MainOnlineRingActivity tab = onlineTab();
        List<String> before = tabTitles(tab);

        tab.findViewById(R.id.add_btn).performClick();
        Intent request = awaitStarted(tab);
        EveOrderCategoryActivity order = open(EveOrderCategoryActivity.class, request);
        // the categories the server offers to add
        ListView offered = (ListView) order.findViewById(R.id.orderListView);
        assertEquals(itemNames(category("key", "nemo_cust")), shownNames(offered));

        GridView grid = (GridView) order.findViewById(R.id.orderGridView);
        drag(grid, grid.getChildAt(3), grid.getChildAt(4));
        order.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        shadowOf(tab).receiveResult(request, Activity.RESULT_OK, shadowOf(order).getResultIntent());

        List<String> expected = new ArrayList<String>(before);
        expected.add(4, expected.remove(3));
        assertEquals(expected, tabTitles(tab));
    }
}
