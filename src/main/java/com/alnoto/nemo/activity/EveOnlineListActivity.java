package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.view.EveOnlineListView;

import java.util.ArrayList;

// One category's (or one search's) entries, shown by an EveOnlineListView.
public class EveOnlineListActivity extends EveBaseActivity {
	public static final String EXTRA_CATEGORY = "category";
	public static final String EXTRA_ENTRIES = "entries";

	private EveOnlineListView listView;

	public static void start(Activity activity, EveCategoryEntry category, ArrayList<EveCategoryEntry> entries) {
		Intent intent = new Intent(activity, EveOnlineListActivity.class);
		intent.putExtra(EXTRA_CATEGORY, category);
		// callers clear their list right after this call
		intent.putParcelableArrayListExtra(EXTRA_ENTRIES, new ArrayList<EveCategoryEntry>(entries));
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EveCategoryEntry category = getIntent().getParcelableExtra(EXTRA_CATEGORY);
		ArrayList<EveCategoryEntry> entries = getIntent().getParcelableArrayListExtra(EXTRA_ENTRIES);
		if (category == null || entries == null) {
			finish();
			return;
		}
		setTitle(category.getName());
		listView = new EveOnlineListView(this, null);
		setContentView(listView);
		listView.setOnlineList(entries, category);
	}

	@Override
	protected void onDestroy() {
		if (listView != null) {
			listView.release();
		}
		super.onDestroy();
	}
}
