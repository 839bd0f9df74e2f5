/*
 * Builds a screen of tabs above a swipeable screen that holds one EveOnlineMusicLibrary page per
 * category. During construction, getOnlineMusicList fills the category list either from the API
 * call (up to five entries) or with four built-in tabs, and initLayout turns each category into a
 * tab, a library page and a title. Tab clicks, swipes and setDisplayedChild all move the screen
 * and the tab bar together and ask the page at that index to load if needed. currentIndex and
 * titles drive the statistics events for leaving and opening tabs.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveScrollScreen;
import com.alnoto.nemo.widget.EveTabView;

import java.util.ArrayList;

public class EveOnlineView extends LinearLayout {

	private static final int TAB_VIEW_ID = -13395695;
	
	private static final String ROOT_KEY = "nemo_root";
	private static final String NETWORK_KEY = "nemo_network";
	private static final String HOT_KEY = "nemo_hot";
	private static final String NEW_KEY = "nemo_new";
	/**
	 * Key passed to both category API calls to request the tab list.
	 */
	private static final String TAB_KEY = "nemo_tab";
	
	private EveTabView tabView;
	private EveScrollScreen screen;
	private int currentIndex = 0;
	/**
	 * libraries, categories and titles are kept in the same order, so one index selects a tab, its
	 * page and its statistics title.
	 */
	private ArrayList<EveOnlineMusicLibrary> libraries = new ArrayList<EveOnlineMusicLibrary>();
	private ArrayList<EveCategoryEntry> categories = new ArrayList<EveCategoryEntry>();
	private ArrayList<String> titles = new ArrayList<String>();
	
	public EveOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initLayout(context);
		tabView.setOnClickListener(new EveTabView.TabClickListener() {
			
			@Override
			public void onTabClick(String name, int index) {
				screen.setDisplayedChild(index);
				libraries.get(index).loadIfNeeded();
			}
		});
	}
	
	private void initLayout(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		Logger.info("EveOnlineView", "initLayout");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		tabView = new EveTabView(context);
		// Weight 1 here against 20 on the screen splits the leftover height between the tab bar
		// and the pages.
		lp.weight = 1;
		tabView.setLayoutParams(lp);
		tabView.setId(TAB_VIEW_ID);
		
		// Must run before the loop below, which reads categories; it runs on the constructor's
		// thread.
		getOnlineMusicList();
		
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lp.weight = 20;
		
		screen = new EveScrollScreen(context, null);
		for (int i = 0; i < categories.size(); i++) {
			EveCategoryEntry category = categories.get(i);
			// Entries with an empty or null id, such as the four built-in tabs, are keyed by
			// shortName; the others are keyed by id and carry their type.
			if (TextUtils.isEmpty(category.id)) {				
				tabView.addTab(category.shortName, category.name);
				// Only the first page gets the extra true argument.
				if (i == 0) {
					libraries.add(new EveOnlineMusicLibrary(context, category.shortName, true));
				} else {
					libraries.add(new EveOnlineMusicLibrary(context,category.shortName));
				}
				titles.add(category.name);
			} else {
				tabView.addTab(category.id, category.name);
				if (i == 0) {
					libraries.add(new EveOnlineMusicLibrary(context, category.id, category.type,true));
				} else {
					libraries.add(new EveOnlineMusicLibrary(context,category.id, category.type));
				}
				titles.add(category.name);
			}
			// get(i) matches the loop index because each iteration adds exactly one page.
			screen.addView(libraries.get(i));
		}

		screen.setLayoutParams(lp);

		addView(tabView);
		addView(screen);

		// Loads the first page right away, which requires at least one category.
		libraries.get(0).loadIfNeeded();

		screen.setOnScreenChangedListener(new EveScrollScreen.ScreenChangedListener() {

			@Override
			public void onScreenChanged(int currentScreen) {
				// Only a real page change disables sliding on the host and logs statistics. The
				// old title is logged as left before currentIndex moves, then the new title is
				// logged as opened.
				if (currentIndex != currentScreen) {
					if (getContext() instanceof EveBaseActivity) {
						((EveBaseActivity) getContext()).setSlidingEnabled(false);
					}
					StatEvents.logSecondaryTab(getContext(), titles.get(currentIndex));
					
					currentIndex = currentScreen;
					StatEvents.openSecondaryTab(getContext(), titles.get(currentIndex));
				}
								
				// The tab highlight and the load request run on every callback, even when the page
				// did not change.
				tabView.setCurrentTab(currentScreen);
				loadCurrentLibrary();
			}
		});
	}

	public void setDisplayedChild(int index) {
		screen.setDisplayedChild(index);
		// The tab must be set before loadCurrentLibrary, which reads the page index back from the
		// tab bar.
		tabView.setCurrentTab(index);
		loadCurrentLibrary();
	}
	
	public void loadCurrentLibrary() {
		int index = tabView.getCurrentTab();
		libraries.get(index).loadIfNeeded();		
	}
	
	/**
	 * Four built-in tabs, each with an empty id and the type "category".
	 */
	private void fillDefaultCategories() {
		categories.clear();
		categories.add(buildTabCategory(HOT_KEY, getResources().getString(R.string.mainmenu_hottest)));
		categories.add(buildTabCategory(NEW_KEY, getResources().getString(R.string.mainmenu_newest)));
		categories.add(buildTabCategory(NETWORK_KEY, getResources().getString(R.string.mainmenu_net)));		
		categories.add(buildTabCategory(ROOT_KEY, getResources().getString(R.string.mainmenu_more)));
	}
	
	private EveCategoryEntry buildCategory(String key, String id, String name, String type) {
		EveCategoryEntry category = new EveCategoryEntry();
		category.shortName = key;
		category.type = type;
		category.name = name;
		category.id = id;
		return category;
	}
	
	private EveCategoryEntry buildTabCategory(String key, String name) {
		return buildCategory(key, "", name, "category");
	}
	
	public void getOnlineMusicList() {
		ArrayList<EveCategoryEntry> tabCategories = new ArrayList<EveCategoryEntry>();
		// removeTrackFull fills tabCategories and its result picks the path. On true the list is
		// copied and capped at five entries; for example, seven entries give five tabs.
		boolean isRemote = new EveOnlineApiImpl().removeTrackFull(TAB_KEY, 1, false, tabCategories, null);
		if (isRemote) {
			categories.clear();
			for(int i = 0; i < tabCategories.size() && i < 5 ; ++i) {
				EveCategoryEntry category = tabCategories.get(i);
				categories.add(buildCategory(category.shortName, category.id, category.name, category.type));
			}
		} else {
			// This layout uses the defaults; the CategoryTask started here fills only its own
			// cachedCategories list.
			fillDefaultCategories();
			new CategoryTask().execute();
		}
	}
	
	public void reportCurrentTab() {
		// Guards the index against a shorter titles list.
		if (titles.size() > currentIndex) {
			StatEvents.openSecondaryTab(getContext(), titles.get(currentIndex));
		}
	}
	
	public void reportPreviousTab() {
		if (titles.size() > currentIndex) {
			StatEvents.logSecondaryTab(getContext(), titles.get(currentIndex));
		}
	}
	
	public void refreshLibraries() {
		// Calls refreshList on every page in tab order, whether or not that page has loaded.
		for(EveOnlineMusicLibrary library : libraries) {
			library.refreshList();			
		}
	}
	
	private class CategoryTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<EveCategoryEntry> cachedCategories = new ArrayList<EveCategoryEntry>();
	
		@Override
		public Boolean doInBackground(Void... arg0) {
			return fetchCategories(arg0);
		}
	
		@Override
		public void onPostExecute(Boolean result) {
			onCategoriesFetched(result);
		}
		
		public Boolean fetchCategories(Void... arg0) {			
			// Uses the same tab key and page 1 as the call in getOnlineMusicList.
			return new EveOnlineApiImpl().insertCategoryItemFull(TAB_KEY, 1, false, cachedCategories, null);
		}
		
		public void onCategoriesFetched(Boolean result) {
			// Passes the result to AsyncTask's own onPostExecute; nothing here reads
			// cachedCategories.
			super.onPostExecute(result);
		}	
	}
	
}
