/*
 * Builds a search screen: a text field with search and clear buttons, placed either in this layout
 * or in the host activity's action bar, above a grid of keyword entries. The first time the view
 * becomes visible, a background task loads popular keywords into keywordEntries, which is the list
 * the grid adapter reads. Typing then replaces that list with candidates fetched for each
 * keystroke. A grid pick, the Enter key, the search button and setContentDescription all end in
 * doSearch, which runs a loading task and opens the result list activity on success; the
 * allowCandidateSearch flag lets text set by the code skip the candidate lookup.
 */
package com.alnoto.nemo.view;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveOnlineListActivity;
import com.alnoto.nemo.adapter.SectionedListAdapter;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.CustomToast;

import java.util.ArrayList;

public class EveOnlineSearchView extends LinearLayout {
	
	private static final String TAG = "EveOnlineSearchView";
	
	/**
	 * Comes from the constructor's context by a cast, so this view can only be inflated with an
	 * Activity context; it supplies the action bar, inflater, keyboard service and toasts.
	 */
	private Activity hostActivity;
	
	private EditText searchEdit;
	private TextView searchButton;
	private ImageView clearButton;
	private LinearLayout hotTitleLayout;
	private GridView keywordGrid;
	ArrayAdapter<String> historyAdapter;
	
	private AutoCompleteTextView autoCompleteView;
	/**
	 * Cleared just before the code sets the search text itself, so the text watcher skips one
	 * candidate lookup; the watcher sets it back to true once a later edit does load candidates.
	 */
	private boolean allowCandidateSearch = true;
	
	ArrayAdapter<String>  candidateAdapter;
	
	ArrayList<String> keywordNames = new ArrayList<String>();
	/**
	 * Backing list of the keyword grid, filled by the popular-keyword task and replaced by the
	 * candidate task, in both cases on the UI thread in onPostExecute.
	 */
	ArrayList<EveCategoryEntry> keywordEntries = new ArrayList<EveCategoryEntry>();
	KeywordAdapter keywordAdapter;
	/**
	 * Makes the popular-keyword load happen only on the first time the view is shown.
	 */
	private boolean keywordsLoaded = false;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public EveOnlineSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Logger.debug(TAG, "EveOnlineSearchView");
		this.hostActivity = (Activity) context;
		inflate(context, R.layout.eve_online_search_view1, this);
		View header = findViewById(R.id.searchView);
		// use the action bar header when one is available
		if (AppContext.useActionBar && hostActivity.getActionBar() != null) {
			// The header inside this layout is hidden and a separate header layout becomes the
			// action bar's custom view; the lookups below then find the edit field and buttons in
			// whichever header is in use.
			header.setVisibility(View.GONE);
			ActionBar actionBar = hostActivity.getActionBar();
			// The mask covers every option currently set, but the value holds only
			// DISPLAY_SHOW_CUSTOM, so the custom view is turned on and the other options that were
			// on are turned off.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
					actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
			header = hostActivity.getLayoutInflater().inflate(
					R.layout.eve_online_search_view_header, null);
			actionBar.setCustomView(header);
		}

		this.searchEdit = (EditText) header.findViewById(R.id.searchEdit);
		this.searchButton = (TextView) header.findViewById(R.id.searchBtn);
		this.clearButton = (ImageView) header.findViewById(R.id.clearBtn);
		
		
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String keyword = searchEdit.getText().toString();
				// This checks only for empty text; doSearch trims and checks again, so a field of
				// spaces passes here but starts no search.
				if (keyword.length() > 0) {
					doSearch();
				}
			}
		});
		clearButton.setOnClickListener(clearClickListener);
		
		// These views come from this view's own layout, not from the header, so they are found the
		// same way in both header modes.
		View layoutBack = findViewById(R.id.layoutBack);
		this.hotTitleLayout = (LinearLayout) findViewById(R.id.ll_title_hot);
		// The popular-keywords title stays hidden until a task or the text watcher finds that the
		// adapter has items.
		this.hotTitleLayout.setVisibility(View.GONE);
		
		layoutBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hostActivity.finish();
				hostActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});

		keywordGrid = (GridView) findViewById(R.id.listKeyword);
		keywordAdapter = new KeywordAdapter(hostActivity, keywordEntries);

		keywordGrid.setAdapter(keywordAdapter);
		keywordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Turned off before setText because the resulting onTextChanged call reports start
				// 0 for the replaced text, and with the flag off it does not start a candidate
				// lookup for the chosen keyword.
				allowCandidateSearch = false;
				searchEdit.setText(keywordEntries.get(position).name);
				doSearch();
			}
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Logger.debug(TAG, "OnEditorActionListener, onEditAction actionId="
						+ actionId + ", event=" + event);
				// KeyEvent.KEYCODE_ENTER
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Only the key-down of an Enter key triggers a search; editor actions that
					// deliver a null event start nothing here.
					doSearch();
				}
				// Returning false leaves the action to the editor's default handling.
				return false;
			}
		});
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Logger.debug(TAG, "OnFocusChangeListener.onFocusChange,focus="
						+ hasFocus);
			}
		});
		
		searchEdit.addTextChangedListener(searchTextWatcher);

	};

	public EveOnlineSearchView(Context context) {
		this(context, null);
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		Logger.info(TAG, TAG + " onVisibilityChanged=" + visibility);
		// 当显示此页面时，加载热门搜索数据，关闭输入法
		if (!keywordsLoaded && visibility == View.VISIBLE ) {
			loadKeywords();
			keywordsLoaded = true;
		} else {
			// Reached on every visibility change after the first load, and on any change to a
			// hidden state before it. Hides the soft keyboard from the focused view; flag 2 is
			// InputMethodManager.HIDE_NOT_ALWAYS.
			InputMethodManager imm = (InputMethodManager) hostActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && hostActivity.getCurrentFocus() != null
					&& imm.isActive())
				imm.hideSoftInputFromWindow(hostActivity.getCurrentFocus().getWindowToken(), 2);
		}
	}
	
	View.OnClickListener clearClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			searchEdit.setText("");
		}
	};

	private void loadCandidates(String keyword) {
		// Length is counted in bytes of the default charset, not in characters. With UTF-8, "a" is
		// 1 byte and is skipped, "ab" is 2 bytes, and a single Chinese character is 3 bytes, so it
		// already triggers a lookup.
		if (keyword.getBytes().length > 1) {
			CandidateTask candidateTask = new CandidateTask();
			// Each qualifying keystroke starts a new task, and earlier tasks are not cancelled, so
			// whichever finishes last sets the grid.
			candidateTask.execute(keyword);
		}
	}

	private class CandidateTask extends AsyncTask<String, Void, Boolean> {
		String query = null;
		/**
		 * Filled on the background thread and read only after the work finishes, in onPostExecute
		 * on the UI thread.
		 */
		ArrayList<EveCategoryEntry> fetched = new ArrayList<EveCategoryEntry>();

		@Override
		public Boolean doInBackground(String... query) {
			return fetchCandidates(query);
		}

		@Override
		public void onPostExecute(Boolean result) {
			showCandidates(result);

		}

		public Boolean fetchCandidates(String... query) {
			this.query = query[0];
			EveOnlineApiImpl client = new EveOnlineApiImpl();
			// addToCategory receives the typed text and the list to fill; its boolean result
			// decides whether the grid is replaced.
			if (client.addToCategory(this.query, fetched)) {
				return true;
			} else {
				return false;
			}

		}

		public void showCandidates(Boolean result) {
			if (result) {
				// On failure the grid keeps its previous entries; on success the entries are
				// replaced, even by an empty list.
				keywordEntries.clear();
				keywordEntries.addAll(fetched);
			}

			Logger.debug(TAG, "GetCandiateTask.onPostExecute,result=" + result
					+ ",size=" + keywordEntries.size());
			
			// The title is shown only while the adapter built over keywordEntries reports items.
			hotTitleLayout.setVisibility(View.GONE);
			if (keywordAdapter.getCount() > 0) {
				hotTitleLayout.setVisibility(View.VISIBLE);
			}

			keywordAdapter.notifyDataSetChanged();
		}
	}

	TextWatcher searchTextWatcher = new TextWatcher() {
	    @Override 
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	Logger.info(TAG, String.format("TextWatcher.onTextChanged,string=%s,start=%d,before=%d,count=%d",s,start,before,count));
	    	if (TextUtils.isEmpty(s)) {
				if (null != autoCompleteView)
					autoCompleteView.setText("");
				// The clear button is visible only while the field holds text; emptying the field
				// brings the popular-keywords title back if the grid has items.
				clearButton.setVisibility(View.GONE);
				if (keywordAdapter.getCount() > 0)
					hotTitleLayout.setVisibility(View.VISIBLE);
				keywordAdapter.notifyDataSetChanged();
			} else {
				clearButton.setVisibility(View.VISIBLE);
				String keyword = String.format("%s", s);
				// A lookup runs when the flag allows it or when the change starts past the first
				// character. Example: after a grid pick the flag is false and setText reports
				// start 0, so nothing loads; typing one more letter reports a start equal to the
				// old length, which loads candidates and turns the flag back on.
				if (allowCandidateSearch || start > 0) {
					loadCandidates(keyword);
					allowCandidateSearch = true;
				}
			}

	    }
	    @Override 
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	Logger.info(TAG, String.format("TextWatcher.beforeTextChanged,string=%s,start=%d,before=%d,count=%d",s,start,count,after));
	    }
	    
	    @Override 
	    public void afterTextChanged(Editable s) {
	    	Logger.debug(TAG, "after TextWatcher.afterTextChanged");
	    }
	};
	
	
	private void loadKeywords() {
		// Called only from onVisibilityChanged, where keywordsLoaded allows a single call.
		SearchKeywordTask searchTask = new SearchKeywordTask();
		searchTask.execute();
	}

	private class SearchKeywordTask extends
			AsyncTask<Void, Void, Boolean> {
		ArrayList<EveCategoryEntry> fetched = new ArrayList<EveCategoryEntry>();

		@Override
		public Boolean doInBackground(Void... query) {
			return fetchKeywords(query);
		}

		@Override
		public void onPostExecute(Boolean result) {
			showKeywords(result);
		}

		public Boolean fetchKeywords(Void... query) {
			EveOnlineApiImpl client = new EveOnlineApiImpl();
			// Asks for page 1 of categories and fills fetched; the boolean says only whether the
			// call succeeded.
			if (client.fetchCategories(1, fetched)) {
				return true;
			} else {
				return false;
			}
		}

		public void showKeywords(Boolean result) {

			// On failure nothing changes, and because keywordsLoaded is already true the load is
			// not tried again.
			if (result) {
				// Appends to keywordEntries rather than clearing it first.
				keywordEntries.addAll(fetched);
				Logger.debug(TAG,
						"GetSearchKeywordTask.onPostExecute,result=" + result
								+ ",size=" + keywordEntries.size());
				if (keywordAdapter.getCount() > 0) {
					hotTitleLayout.setVisibility(View.VISIBLE);
				}
				keywordAdapter.notifyDataSetChanged();
			}

		}
	}
	
	private void doSearch() {
		// Trimming drops surrounding spaces from the query, so text made only of spaces starts no
		// search.
		String keyword = searchEdit.getText().toString().trim();
		if (keyword != null && keyword.length() >= 1) {
			// The task gets the host activity, a loading message resource and flags 0; its work
			// runs in doInBackground.
			new SearchTask(hostActivity, R.string.online_loading, 0).execute(keyword);
		}

	}
	
	private class SearchTask extends LoadingTask<String, String> {
		ArrayList<EveCategoryEntry> results = new ArrayList<EveCategoryEntry>();
		String query;
		/**
		 * Declared as MusicApi but built as EveOnlineApiImpl; it runs the search and is later
		 * asked isLoggedIn.
		 */
		MusicApi searchClient = new EveOnlineApiImpl();
		private Activity ownerActivity;

		public SearchTask(Activity activity, int msgResId,
				int flags) {
			super(activity, msgResId, flags);
			this.ownerActivity = activity;
		}

		@Override
		public String doInBackground(String... query) {
			return runSearch(query);
		}

		public String runSearch(String... query) {
			this.query = query[0];
			// Page 1 of results for the query is added to results; onSuccess compares its argument
			// against the "OK" string returned here.
			if (searchClient.insertCategoryItems(this.query, 1, results)) {
				return "OK";
			} else {
				return "failed";
			}
		}

		@Override
		public void onSuccess(String result) {
			// A null result or any string other than "OK", in any letter case, is treated as a
			// failure and shows the failure toast.
			if (null != result && result.equalsIgnoreCase("OK")) {
				// A successful call with no matches shows a toast instead of opening an empty
				// list.
				if (results.size() == 0) {
					CustomToast.makeToast(ownerActivity,
							"查询结果为空", Toast.LENGTH_SHORT).show();
				} else {
					// Wraps the query as a category entry, with the query as both name and id,
					// page 1 and a next-page flag taken from isLoggedIn, and passes it with the
					// results to the list activity.
					EveCategoryEntry category = new EveCategoryEntry();
					category.setPage(1);
					category.setNextPage(searchClient.isLoggedIn());
					category.setFileKey("search");
					category.setType("search");
					category.setKind(5);
					category.setName(query);
					category.setId(query);
					category.setFlags(3);
					EveOnlineListActivity.start(ownerActivity, category, results);
				}
			} else {
				CustomToast.makeToast(ownerActivity,
						"查询歌曲失败，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}
	}
	
	private class KeywordAdapter extends SectionedListAdapter<EveCategoryEntry> {
		/**
		 * This is the same list object as keywordEntries, so the tasks' edits to that list are
		 * what getView reads.
		 */
		ArrayList<EveCategoryEntry> entries;

		public KeywordAdapter(Context context, ArrayList<EveCategoryEntry> categories) {
			super(context, categories);
			this.entries = categories;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KeywordViewHolder holder;
			EveCategoryEntry value = entries.get(position);
			// Recycled rows reuse the holder stored in their tag; only new rows are inflated and
			// have their child views looked up, with the layout and ids resolved by name through
			// AppContext.
			if (convertView == null) {
				LayoutInflater inflater = hostActivity.getLayoutInflater();
				holder = new KeywordViewHolder();
				convertView = inflater
						.inflate(AppContext
								.getLayoutResId("eve_online_search_keyword1"),
								null);
				holder.rankView = (TextView) convertView.findViewById(AppContext
						.getIdResId("txtRank"));
				holder.nameView = (TextView) convertView.findViewById(AppContext
						.getIdResId("txtName"));
				holder.riseView = (ImageView) convertView.findViewById(AppContext
						.getIdResId("imgRise"));
				holder.hotView = (ImageView) convertView.findViewById(AppContext
						.getIdResId("imghot"));

				convertView.setTag(holder);

			} else {
				holder = (KeywordViewHolder) convertView.getTag();

			}
			// The rank is one-based: position 0 shows 1.
			holder.rankView.setText(String.valueOf(position + 1));
			// String.valueOf shows a null name as the text "null".
			holder.nameView.setText(String.valueOf(value.name));
			// The sign of iconId chooses the arrow: a positive value shows the up arrow, a
			// negative value the down arrow, and zero hides it.
			int rise = value.iconId;

			holder.riseView
						.setImageResource(rise > 0 ? R.drawable.search_up
								: R.drawable.search_down);
			holder.riseView.setVisibility(rise == 0 ? View.GONE : View.VISIBLE);
			// Any nonzero hotKeyFlag shows the hot marker.
			holder.hotView.setVisibility(value.hotKeyFlag == 0 ? View.GONE
					: View.VISIBLE);
			return convertView;
		}
	}
	public class KeywordViewHolder {
		TextView rankView;
		TextView nameView;
		ImageView riseView;
		ImageView hotView;
	}
	
	/**
	 * Serves as a way to start a search from outside. The given text becomes the query without a
	 * candidate lookup and the search runs; super then receives the current description, so the
	 * stored description does not change.
	 */
	@Override
	public void setContentDescription(CharSequence contentDescription) {
		allowCandidateSearch = false;
		searchEdit.setText(contentDescription);
		doSearch();
		super.setContentDescription(this.getContentDescription());
	}

	private static boolean sSearchOnEmpty;
	
	/**
	 * getLocationInWindow writes x and then y into the array. While the view's left edge lies more
	 * than 50 pixels into the window, the touch is left unhandled by returning false; otherwise
	 * normal LinearLayout handling applies.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x[] = new int[2]; 
		getLocationInWindow(x);
		if (x[0] > 50) {
			return false;				
		} else {
			return super.onTouchEvent(event);
		}
	}
	
}
