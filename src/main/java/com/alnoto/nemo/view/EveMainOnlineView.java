/*
 * Builds a horizontal tab strip and a paged EveScrollScreen of EveOnlineMusicLibrary pages from
 * the app-wide category list, and keeps the selected tab, the visible page and usage stats in
 * step. getOnlineMusicList feeds buildTabs, which fills tabViews, libraries and categoryIds in the
 * same order, so one index addresses all three and the matching screen child. Tab taps and page
 * swipes both end in the screen-change listener and updateInterceptTouch, which load the current
 * page and tell the scroller where touches belong. The add button and the custom tab run
 * CategoryFetchTask, which loads category lists in the background and opens
 * EveOrderCategoryActivity with them.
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
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.stats.StatEvents;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.EveScrollScreen;

import java.util.ArrayList;

public class EveMainOnlineView  extends LinearLayout {
	private EveBaseActivity activity;
	private EveScrollScreen scrollScreen;
	private HorizontalScrollView tabScroll;
	private ImageView addButton;
	/**
	 * Index into tabViews, libraries and categoryIds of the page counted as shown; only the
	 * screen-change listener changes it, and getOnlineMusicList resets it to 0.
	 */
	private int currentIndex = 0;
	private ArrayList<EveOnlineMusicLibrary> libraries = new ArrayList<EveOnlineMusicLibrary>();
	private ArrayList<EveCategoryEntry> categories = null;
	/**
	 * Holds each category's display name, not its id; the stats calls use it as the key.
	 */
	private ArrayList<String> categoryIds = new ArrayList<String>();
	private ArrayList<TextView> tabViews = new ArrayList<TextView>();

	public EveMainOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires an EveBaseActivity as the inflating context; any other context makes
		// construction fail with ClassCastException.
		activity = (EveBaseActivity) context;
		View.inflate(context, R.layout.eve_main_online_view, this);
		scrollScreen = (EveScrollScreen) this.findViewById(R.id.onlinescroll);
		tabScroll = (HorizontalScrollView) this.findViewById(R.id.hor_tab);
		addButton = (ImageView) this.findViewById(R.id.add_btn);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCustomCategoryList();
			}
		});
		getOnlineMusicList();
	}

	private void buildTabs() {

		LinearLayout mLinearLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setLayoutParams(layoutParams);
		mLinearLayout.setGravity(Gravity.CENTER);
		// All four parallel collections are emptied together so a rebuild leaves no pages or tabs
		// from an earlier build.
		tabViews.clear();
		libraries.clear();
		scrollScreen.removeAllViews();
		categoryIds.clear();
		for (int i = 0; i < categories.size(); i++) {
			final EveCategoryEntry entry = categories.get(i);
			final TextView mTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.eve_tab_textview, null);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mLayoutParams.leftMargin = (int) AppContext.dpToPx(5.0f);
			mTextView.setLayoutParams(mLayoutParams);
			mTextView.setText(entry.name);
			// The tag is the position, read back on click to pick the page, so tab i must match
			// screen child i.
			mTextView.setTag(Integer.valueOf(i));
			mTextView.setSingleLine(true);
			// The custom-category tab shows only the add icon above an empty label and runs the
			// fetch task instead of switching page; it still gets a library and a screen child so
			// the indices stay aligned.
			if (entry.name.equals(activity.getResources().getString(R.string.mainmenu_cust))) {
				Drawable drawable = getResources().getDrawable(R.drawable.add_n);
				drawable.setBounds(0, 0, 
						drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				mTextView.setCompoundDrawables(null, drawable, null, null);
				mTextView.setText(null);
				mTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openCustomCategoryList();
					}
				});
			} else {
				mTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int index = (Integer) mTextView.getTag();
						setDisplayedChild(index);
					}
				});
			}
			tabViews.add(mTextView);
			mLinearLayout.addView(mTextView);

			// Entries without an id, such as the built-in defaults, are built from their short
			// name; the others from id and type. Only the first page gets the extra true argument.
			if (TextUtils.isEmpty(entry.id)) {
				if (i == 0) {
					libraries.add(new EveOnlineMusicLibrary(activity, entry.shortName, true));
				} else {
					libraries.add(new EveOnlineMusicLibrary(activity, entry.shortName));
				}
				categoryIds.add(entry.name);
			} else {
				if (i == 0) {
					libraries.add(new EveOnlineMusicLibrary(activity, entry.id, entry.type, true));
				} else {
					libraries.add(new EveOnlineMusicLibrary(activity, entry.id, entry.type));
				}
				categoryIds.add(entry.name);
			}

			// libraries.get(i) works because exactly one library was added for this i just above.
			scrollScreen.addView(libraries.get(i));
		}

		tabScroll.removeAllViews();
		tabScroll.addView(mLinearLayout);
		// 设置滚动条相关属性
		tabScroll.setHorizontalFadingEdgeEnabled(true);
		tabScroll.setFadingEdgeLength((int) (AppContext.dpToPx(30.0f)));

		scrollScreen.setOnScreenChangedListener(new EveScrollScreen.ScreenChangedListener() {
			@Override
			public void onScreenChanged(int index) {
				// A call with the same index skips the bookkeeping but still scrolls the tab into
				// view and refreshes touch handling.
				if (currentIndex != index) {
					TextView mTextView_old = tabViews.get(currentIndex);
					mTextView_old.setSelected(false);
					// Sliding of the containing activity is switched off whenever the page
					// actually changes.
					if (getContext() instanceof EveBaseActivity) {
						((EveBaseActivity) getContext()).setSlidingEnabled(false);
					}
					// The tab being left is logged before currentIndex moves, and the new tab is
					// opened after, so each stats call gets the right name.
					StatEvents.logSecondaryTab(getContext(), categoryIds.get(currentIndex));
					currentIndex = index;
					StatEvents.openSecondaryTab(getContext(), categoryIds.get(currentIndex));
				}
				// Left edge of the visible window: with scrollX 100 and a strip left of 0 this is
				// 100, so a tab whose left is 60 counts as hidden and the strip scrolls to 60
				// minus the 20 dp margin in pixels.
				int nowScroX = tabScroll.getScrollX() + tabScroll.getLeft();
				TextView mTextView = tabViews.get(index);
				Log.i("EveMainOnlineView", "onScreenChanged mTextView left: " + mTextView.getLeft() + " top: " + mTextView.getTop()
						+ " mHorScrollView.getScrollX():" + nowScroX);
				// 让选中的标签滚动到可见区域
				if (mTextView.getLeft() < nowScroX) {
					tabScroll.smoothScrollTo((int) (mTextView.getLeft() - (AppContext.dpToPx(20.0f))), 0);
				} else if (mTextView.getRight() > nowScroX + tabScroll.getWidth()) {
					tabScroll.smoothScrollTo((int) (mTextView.getRight() - tabScroll.getWidth() + (AppContext.dpToPx(24.0f))), 0);
				}
				Log.i("EveMainOnlineView", "onScreenChanged mHorScrollView.getScrollX():" + tabScroll.getScrollX());
				mTextView.setSelected(true);
				updateInterceptTouch();
			}
		});

	}

	public void setDisplayedChild(int index) {
		scrollScreen.snapToScreen(index, true);
		updateInterceptTouch();
	}

	/**
	 * Works on currentIndex, not on a passed index, and calls loadIfNeeded on that page each time.
	 * With no header view the scroller intercepts touches at offset 0; otherwise it gets the
	 * header's bottom edge and intercept set to false.
	 */
	public void updateInterceptTouch() {
		libraries.get(currentIndex).loadIfNeeded();
		View v = libraries.get(currentIndex).getHeaderView();
		Log.i("EveOnlineView", "setDisplayedChild v=" + v);
		if (v == null)
			scrollScreen.setOnInterceptTouch(true, 0);
		else {
			Log.i("EveOnlineView", "setDisplayedChild v.getBottom()=" + v.getBottom());
			scrollScreen.setOnInterceptTouch(false, v.getBottom());
		}
	}

	public void getOnlineMusicList() {
		if (categories == null) {
			// The list object is shared with AppContext, so the defaults added below go into the
			// app-wide list and later builds reuse them; each view reads categories only once.
			categories = AppContext.getInstance().onlineCategories;
			if (categories.size() == 0) {
				addDefaultCategories();
			}
		}
		buildTabs();
		currentIndex = 0;
		// Index 0 exists because an empty list was filled with six defaults above.
		tabViews.get(currentIndex).setSelected(true);
		setDisplayedChild(currentIndex);
	}

	private void addDefaultCategories() {
		// 添加默认分类
		categories.add(createCategory("nemo_remen", activity.getResources().getString(R.string.mainmenu_hottest)));
		categories.add(createCategory("nemo_newsong", activity.getResources().getString(R.string.mainmenu_newest)));
		categories.add(createCategory("nemo_douyin", activity.getResources().getString(R.string.mainmenu_aweme)));
		categories.add(createCategory("nemo_kuaishou", activity.getResources().getString(R.string.mainmenu_kuaishou)));
		categories.add(createCategory("nemo_network", activity.getResources().getString(R.string.mainmenu_god)));
		categories.add(createCategory("nemo_mc", activity.getResources().getString(R.string.mainmenu_mc)));
	}

	private static EveCategoryEntry createCategory(String shortName, String name) {
		// The empty id sends these entries to the short-name library constructor in buildTabs.
		return buildCategory(shortName, "", name, "category");
	}

	private static EveCategoryEntry buildCategory(String shortName, String id, String name, String type) {
		EveCategoryEntry category = new EveCategoryEntry();
		category.shortName = shortName;
		category.type = type;
		category.name = name;
		category.id = id;
		return category;
	}

	public void onPageStart() {
		// The size check keeps these stats calls from reading past categoryIds before any tabs are
		// built.
		if (categoryIds.size() > currentIndex)
			StatEvents.openSecondaryTab(getContext(), categoryIds.get(currentIndex));
	}

	public void onPageEnd() {
		if (categoryIds.size() > currentIndex)
			StatEvents.logSecondaryTab(getContext(), categoryIds.get(currentIndex));
	}

	public void releaseLibraries() {
		for (EveOnlineMusicLibrary library : libraries) {
			library.refreshList();
		}
	}

	public void openCustomCategoryList() {
		EveCategoryEntry entry = new EveCategoryEntry();
		// A non-null short name makes queryCategories take the insertCategoryItemFull path.
		entry.shortName = "nemo_cust";
		entry.name = activity.getResources().getString(R.string.mainmenu_cust);
		entry.id = "";
		entry.type = "category";
		// Zero is passed as the LoadingTask waiting time; the entry arrives as params[0] in
		// doInBackground.
		new CategoryFetchTask(activity, R.string.online_loading, 0).execute(new EveCategoryEntry[]{entry});
	}

	private class CategoryFetchTask extends LoadingTask {

		EveCategoryEntry entry;
		ArrayList<EveCategoryEntry> results = new ArrayList<EveCategoryEntry>();
		MusicApi api;

		public CategoryFetchTask(Activity activity, int loadingTextId, int waitingTime) {
			super(activity, loadingTextId, waitingTime);
			api = new EveOnlineApiImpl();
		}
		
		@Override
		public void onSuccess(Object result) {
			showResults((Boolean) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return queryCategories((EveCategoryEntry[]) params);
		}
		
		@Override
		public void onCancelled() {
		}
		
		/**
		 * Only the first entry is used; the API call fills results, and its boolean return reaches
		 * showResults through onSuccess.
		 */
		public Boolean queryCategories(EveCategoryEntry... entries) {

			entry = entries[0];
			return (entry.getShortName() != null) ? api.insertCategoryItemFull(entry.getShortName(), entry.getPage(), false, results,
					entry) : api.updateTrackFull(entry.getType(), entry.getFileKey(), entry.getId(), entry.getPage(), false, results,
					 entry);
		}

		public void showResults(Boolean result) {
			// True with no rows shows an empty-result toast, true with rows opens the ordering
			// screen with request code 0, and false shows a network-failure toast.
			if (result) {
				if (results.size() == 0) {
					CustomToast.makeToast(activity, "查询结果为空", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(EveMainOnlineView.this.activity, EveOrderCategoryActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList(EveOrderCategoryActivity.EXTRA_CATEGORY_LIST, new ArrayList<EveCategoryEntry>(results)); // results is cleared below
					intent.putExtras(bundle);
					EveMainOnlineView.this.activity.startActivityForResult(intent, 0);
					results.clear();
					results = null;
				}
			} else {
				CustomToast.makeToast(activity, "获取列表失败，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
