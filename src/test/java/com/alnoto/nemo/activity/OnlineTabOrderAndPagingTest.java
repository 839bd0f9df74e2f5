package com.alnoto.nemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.alnoto.nemo.activity.Screens.await;
import static com.alnoto.nemo.activity.Screens.click;
import static com.alnoto.nemo.activity.Screens.names;
import static com.alnoto.nemo.activity.Screens.next;
import static com.alnoto.nemo.activity.Screens.row;
import static com.alnoto.nemo.activity.Screens.shows;
import static com.alnoto.nemo.activity.Screens.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A category's next page, the order of the category tabs, a grid of sub-categories (listtype 16). */
public class OnlineTabOrderAndPagingTest extends AppTest {

    @Test
    public void aCategoryOpensItsListAndTheEndOfTheListLoadsTheNextPageOnce() throws Exception {
        MainOnlineRingActivity tab = onlineTab();
        firstCategoryList(tab);

        // the chart button in the first tab's header opens the chart's list
        tab.findViewById(R.id.head_hotest).performClick();
        EveOnlineListActivity chart = next(tab, EveOnlineListActivity.class);
        final ListView list = (ListView) chart.findViewById(R.id.categoryListView);
        List<String> all = itemNames(category("key", "nemo_zuirebang"));
        int pageSize = catalogue.getInt("pageSize");
        assertTrue("the chart holds more than one page", all.size() > pageSize);
        assertEquals(all.subList(0, pageSize), names(list).subList(0, pageSize));

        // several scroll callbacks at the bottom before the next page arrives: one request only
        for (int i = 0; i < 3; i++) {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 20000);
        }
        await(() -> names(list).equals(all)); // a second request would list the next page twice
    }

    @Test
    public void reorderingTheCategoryTabsChangesTheTabOrder() throws Exception {
        MainOnlineRingActivity tab = onlineTab();
        List<String> before = tabTitles(tab);

        tab.findViewById(R.id.add_btn).performClick();
        Intent request = started(tab);
        EveOrderCategoryActivity order = Robolectric.buildActivity(EveOrderCategoryActivity.class, request).setup().get();
        // the categories the server offers to add
        ListView offered = (ListView) order.findViewById(R.id.orderListView);
        assertEquals(itemNames(category("key", "nemo_cust")), names(offered));

        GridView grid = (GridView) order.findViewById(R.id.orderGridView);
        drag(grid, grid.getChildAt(3), grid.getChildAt(4));
        order.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        shadowOf(tab).receiveResult(request, Activity.RESULT_OK, shadowOf(order).getResultIntent());

        List<String> expected = new ArrayList<String>(before);
        expected.add(4, expected.remove(3));
        assertEquals(expected, tabTitles(tab));
    }

    @Test
    public void aCategoryOfListtype16ShowsItsSubCategoriesAndOneListsItsRings() throws Exception {
        MainOnlineRingActivity tab = onlineTab();
        tab.findViewById(R.id.add_btn).performClick();
        EveOrderCategoryActivity order = next(tab, EveOrderCategoryActivity.class);
        ListView offered = (ListView) order.findViewById(R.id.orderListView);
        JSONObject grid = category("listtype", "16");
        View row = row(offered, grid.getString("name"));
        offered.performItemClick(row, offered.getPositionForView(row), 0);

        // its categories, each with the grid of its sub-categories
        EveOnlineListActivity categories = next(order, EveOnlineListActivity.class);
        JSONObject section = category("id", grid.getJSONArray("items").getString(0));
        List<String> subCategories = itemNames(section);
        for (String name : subCategories) {
            assertTrue(name, shows(categories, name));
        }
        // the section's image is fetched into the image folder
        EveCategoryEntry shown = (EveCategoryEntry) ((ListView) categories.findViewById(R.id.categoryListView1)).getItemAtPosition(0);
        await(() -> shown.getExtraInfo() != null && new File(shown.getExtraInfo()).length() > 0);
        click(categories.findViewById(R.id.categoryListView1), subCategories.get(0));

        EveOnlineListActivity rings = next(categories, EveOnlineListActivity.class);
        JSONObject first = category("id", section.getJSONArray("items").getString(0));
        assertEquals(itemNames(first), names((ListView) rings.findViewById(R.id.categoryListView)));
    }
}
