package com.alnoto.nemo.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.view.EveOrderCategoryView;

import java.util.ArrayList;

// Customises the online tabs: reorder or remove the chosen categories, add others from the list passed in.
// Returns RESULT_OK when the order changed, so the caller rebuilds its tabs.
public class EveOrderCategoryActivity extends EveBaseActivity {
	public static final String EXTRA_CATEGORY_LIST = "category_list";

	private EveOrderCategoryView orderView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<EveCategoryEntry> categories = getIntent().getParcelableArrayListExtra(EXTRA_CATEGORY_LIST);
		setTitle(getString(R.string.online_order_category) + "(" + AppContext.getInstance().orderCategories.size() + ")");
		orderView = new EveOrderCategoryView(this, null);
		setContentView(orderView);
		orderView.setOnlineList(categories != null ? categories : new ArrayList<EveCategoryEntry>());
	}

	@Override
	public void finish() {
		if (orderView != null) {
			setResult(orderView.hasChanges() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		}
		super.finish();
	}
}
