/*
 * Shows a row of tab labels above a paged EveScrollScreen, with one EveOnlineMusicLibrary page per
 * category, and keeps the selected label, the visible page and the horizontal tab scroller in
 * step. Construction inflates the layout and calls getOnlineMusicList, which builds the category
 * list once, creates a label and a page for each category by index, and selects index 0. Tab taps
 * and page changes both end in refreshCurrentPage, which loads the selected page on first view and
 * sets how the scroll screen intercepts touches. The add button, and any tab named with the
 * custom-menu string, runs a background category query whose non-empty results open
 * EveOrderCategoryActivity.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveOrderCategoryActivity;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.EveScrollScreen;

import java.util.ArrayList;

public class EveMainOnlineView1 extends LinearLayout {
	/**
	 * Index into tabViews, libraries and tabNames, which buildTabs fills in parallel, so one index
	 * names the label, the page and the statistics name of a single category.
	 */
	private int selectedIndex = 0;
	private EveBaseActivity activity;
	private EveScrollScreen scrollScreen;
	private ArrayList<EveOnlineMusicLibrary> libraries = new ArrayList<EveOnlineMusicLibrary>();
	private ArrayList<EveCategoryEntry> categories = null;
	private ArrayList<String> tabNames = new ArrayList<String>();
	private ArrayList<TextView> tabViews = new ArrayList<TextView>();
	private HorizontalScrollView tabScroll;
	private ImageView addButton;
	
	public EveMainOnlineView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the hosting context to be an EveBaseActivity; any other context throws
		// ClassCastException here.
		activity = (EveBaseActivity) context;
		
		View.inflate(context, R.layout.eve_main_online_view, this);
		
		scrollScreen = (EveScrollScreen) findViewById(R.id.onlinescroll);
		tabScroll = (HorizontalScrollView) findViewById(R.id.hor_tab);
		addButton = (ImageView) findViewById(R.id.add_btn);
		
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addCustomCategory();
			}
		});
		// Runs during construction, so the three views looked up above must already be found
		// before tabs are built.
		getOnlineMusicList();
	}
	
	/**
	 * Rebuilds all tabs and pages from categories, which must be non-null; the lists and scroll
	 * screen pages are cleared first, so a second call replaces rather than duplicates them.
	 */
	private void buildTabs() {
		LinearLayout tab = new LinearLayout(activity);
		tab.setOrientation(HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		tab.setLayoutParams(layoutParams);
		tab.setGravity(Gravity.CENTER);
		tabViews.clear();
		libraries.clear();
		scrollScreen.removeAllViews();
		tabNames.clear();
		
		for (int i = 0; i < categories.size(); i++) {
			final EveCategoryEntry categoryEntry = categories.get(i);
			final TextView mTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.eve_tab_textview, null);
			
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = (int) AppContext.dpToPx(5);
			mTextView.setLayoutParams(params);
			mTextView.setText(categoryEntry.name);
			// The tag holds the loop position, so the click listener below reads back the page
			// index without capturing the loop variable.
			mTextView.setTag(i);
			mTextView.setSingleLine(true);
			
			// A category whose display name equals the custom-menu string becomes an icon-only tab
			// that starts the custom query instead of switching pages; its page is still added
			// below, so indices stay aligned.
			if (categoryEntry.name.equals(activity.getResources().getString(R.string.mainmenu_cust))) {
				Drawable drawable = getResources().getDrawable(R.drawable.add_n);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				mTextView.setCompoundDrawables(null, drawable, null, null);
				mTextView.setText(null);
				mTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						addCustomCategory();
					}
				});
			} else {
				mTextView.setOnClickListener(new OnClickListener() {
					public void onClick(View paramAnonymousView) {
						setDisplayedChild((Integer) mTextView.getTag());
					}
				});
			}
			tabViews.add(mTextView);
			tab.addView(mTextView);
			// Entries with an empty id are loaded by short name, as all four built-in categories
			// are; entries with an id load by id and type, and only the one at index 0 asks for a
			// header.
			if (TextUtils.isEmpty(categoryEntry.id)) {
				libraries.add(new EveOnlineMusicLibrary(activity, categoryEntry.shortName));
				tabNames.add(categoryEntry.name);
			} else {
				if (i == 0) {
					libraries.add(new EveOnlineMusicLibrary(activity, categoryEntry.id, categoryEntry.type, true));
				} else {
					libraries.add(new EveOnlineMusicLibrary(activity, categoryEntry.id, categoryEntry.type));
				}
				tabNames.add(categoryEntry.name);
			}
			// Exactly one library is added per iteration, so libraries.get(i) is the page just
			// created for this category.
			scrollScreen.addView(libraries.get(i));
		}
		// The scroller holds a single row, so the old row is removed before the new one is added.
		tabScroll.removeAllViews();
		tabScroll.addView(tab);
		tabScroll.setHorizontalFadingEdgeEnabled(true);
		tabScroll.setFadingEdgeLength((int) AppContext.dpToPx(30));
		
		scrollScreen.setOnScreenChangedListener(new EveScrollScreen.ScreenChangedListener() {
			
			@Override
			public void onScreenChanged(int paramInt) {
				TextView mTextView;
				 // Only a real change of page deselects the old label, logs leaving the old tab
				 // and opening the new one, and moves selectedIndex.
				 if (selectedIndex != paramInt) {
		                tabViews.get(selectedIndex).setSelected(false);
		                if (getContext() instanceof EveBaseActivity)
							((EveBaseActivity)getContext()).setSlidingEnabled(false);
		                StatEvents.logSecondaryTab(getContext(), tabNames.get(selectedIndex));
		                selectedIndex = paramInt;  
		                StatEvents.openSecondaryTab(getContext(), tabNames.get(selectedIndex));
		            }
		            
		            // keep the selected tab visible inside the horizontal scroller
		            int i = tabScroll.getScrollX() + tabScroll.getLeft();
		            mTextView = tabViews.get(paramInt);
		            Log.i("EveMainOnlineView", "onScreenChanged mTextView left: " + mTextView.getLeft() + " top: " + mTextView.getTop() + " mHorScrollView.getScrollX():" + i);
		            // The visible window runs from i to i plus the scroller width; for example
		            // with i = 0, width 300 and a label spanning 280 to 340, the right edge is
		            // past 300, so the scroller moves to 340 - 300 plus the dpToPx(24) margin.
		            if(mTextView.getLeft() < i){
		            	tabScroll.smoothScrollTo((int)(mTextView.getLeft() - AppContext.dpToPx(20)), 0);
		            }else if(mTextView.getRight() > (i + tabScroll.getWidth())){
		            	tabScroll.smoothScrollTo((int)(mTextView.getRight() - tabScroll.getWidth() + AppContext.dpToPx(24)), 0);
		            }
		            Log.i("EveMainOnlineView", "onScreenChanged mHorScrollView.getScrollX():"+tabScroll.getScrollX());
		            // Runs even when the index is unchanged, so the label stays selected and the
		            // page is refreshed on every callback.
		            mTextView.setSelected(true);
		            refreshCurrentPage();
			}
		});
		
	}
	
	/**
	 * Moves the scroll screen to the page; refreshCurrentPage then works on selectedIndex, not on
	 * the index passed in.
	 */
	public void setDisplayedChild(int index) {
		
		scrollScreen.snapToScreen(index ,true);
		
		refreshCurrentPage();
	}
	
	/**
	 * loadIfNeeded starts at most one query per page, so repeated calls only reapply the touch
	 * settings: with no header, interception is on from offset 0; with a header, it is off and the
	 * header's bottom edge is passed as the offset.
	 */
	public void refreshCurrentPage(){
		libraries.get(selectedIndex).loadIfNeeded();
		
		final View v = libraries.get(selectedIndex).getHeaderView();
		Log.i("EveOnlineView", "setDisplayedChild v="+v);
		if (v == null) {
			scrollScreen.setOnInterceptTouch(true,0);
		} else {
			Log.i("EveOnlineView", "setDisplayedChild v.getBottom()="+v.getBottom());
			scrollScreen.setOnInterceptTouch(false,v.getBottom());
		}
	}

	/**
	 * Categories are built only once, but each call rebuilds every tab and page and resets the
	 * selection to the first tab; at least one category is needed or tabViews.get(0) throws.
	 */
	public void getOnlineMusicList(){
		if (categories == null) {
			initCategories();
		}
		buildTabs();
		selectedIndex = 0;
		tabViews.get(selectedIndex).setSelected(true);
		setDisplayedChild(selectedIndex);
	}
	
	/**
	 * Four fixed categories, each with an empty id, so buildTabs loads every one of them by short
	 * name.
	 */
	private void initCategories() {
		categories = new ArrayList<EveCategoryEntry>();
		categories.add(createCategory("nemo_laid", activity.getResources().getString(R.string.ring_tab_incall)));
		categories.add(createCategory("nemo_duanx", activity.getResources().getString(R.string.ring_tab_msg)));
		categories.add(createCategory("nemo_naol", activity.getResources().getString(R.string.ring_tab_alarm)));
		categories.add(createCategory("nemo_qldl", activity.getResources().getString(R.string.ring_tab_love)));
	}
	
	/**
	 * Fills in an empty id and the type "category", the shape buildTabs treats as a short-name
	 * category.
	 */
	private static EveCategoryEntry createCategory(String shortName, String name) {
		return createCategoryEntry(shortName, "", name, "category");
	}
	
	private static EveCategoryEntry createCategoryEntry(String shortName, String id, String name, String type) {
		EveCategoryEntry entry = new EveCategoryEntry();
		entry.shortName = shortName;
		entry.type = type;
		entry.name = name;
		entry.id = id;
		return entry;
	}
	
	/**
	 * The size check skips statistics when selectedIndex does not address a built tab, such as
	 * before tabs exist.
	 */
	public void resumeTab() {
		if (tabNames.size() > selectedIndex) {
			StatEvents.openSecondaryTab(getContext(), tabNames.get(selectedIndex));
		}
	}
	
	public void pauseTab() {
		if (tabNames.size() > selectedIndex) {
			StatEvents.logSecondaryTab(getContext(), tabNames.get(selectedIndex));
		}
	}
	
	public void refreshLibraries() {
		for (EveOnlineMusicLibrary library : libraries) {
			library.refreshList();
		}
	}
	
	/**
	 * A LoadingTask whose doInBackground forwards to runQuery and whose onSuccess forwards the
	 * Boolean to onQueryResult; the API call fills results as its output.
	 */
	private class CategoryQueryTask extends LoadingTask {
		private Activity hostActivity;
        EveCategoryEntry entry;
        ArrayList<EveCategoryEntry> results = new ArrayList<EveCategoryEntry>();
        MusicApi apiClient = new EveOnlineApiImpl();
        
		public CategoryQueryTask(Activity activity, int messageIdRes,
				int progressType) {
			super(activity, messageIdRes, progressType);
			hostActivity = activity;
		}

		public Boolean runQuery(EveCategoryEntry... params) {
            this.entry = params[0];
            // An entry with a short name is queried by short name and page; otherwise by type,
            // file key, id and page.
            if (entry.getShortName() != null)
                return apiClient.insertCategoryItemFull(entry.getShortName(), entry.getPage(), false, results, entry);
            else 
                return apiClient.updateTrackFull(entry.getType(), entry.getFileKey(), entry.getId(), entry.getPage(), false, results, entry);
		}

		public void onQueryResult(Boolean result) {
            // Three outcomes: failure shows one toast, success with no items shows another, and
            // success with items opens the order screen.
            if (result) {
            	if(results.size() == 0){
            		CustomToast.makeToast(hostActivity, "\u67e5\u8be2\u7ed3\u679c\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
            	} else {
            		Intent intent = new Intent(activity, EveOrderCategoryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList(EveOrderCategoryActivity.EXTRA_CATEGORY_LIST, new ArrayList<EveCategoryEntry>(results)); // results is cleared below
                    intent.putExtras(bundle);
                    // Started for a result with request code 0, so the hosting activity receives
                    // the outcome.
                    activity.startActivityForResult(intent, 0);
                    results.clear();
                    results = null;
            	}
            } else {
            	CustomToast.makeToast(hostActivity, "\u83b7\u53d6\u5217\u8868\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
            }
		}
		
		@Override
		public void onSuccess(Object result) {
			onQueryResult((Boolean) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return runQuery((EveCategoryEntry[]) params);
		}

		@Override
		public void onCancelled() {
		}
	}
	
	public void addCustomCategory() {
		EveCategoryEntry entry = new EveCategoryEntry();
        entry.shortName = "nemo_cust";
        entry.name = activity.getResources().getString(R.string.mainmenu_cust);
        entry.id = "";
        entry.type = "category";
		// The single-entry array becomes params, of which runQuery reads only element 0; this
		// entry has a short name, so it always takes the short-name branch.
		new CategoryQueryTask(activity, R.string.online_loading, 0).execute(new EveCategoryEntry[] { entry });
	}
}
