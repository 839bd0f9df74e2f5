/*
 * Lets the user rearrange categories: a drag grid holds the ordered categories kept in
 * AppContext.orderCategories, and a list below it shows the remaining candidates. Removing an item
 * from the grid moves it into the candidate list, and the adapter's option button moves a
 * candidate back into the ordered categories. Both moves set a change flag and retitle the
 * activity with the ordered count. Tapping a candidate runs a background query for its contents
 * and, when results arrive, opens the online list screen with them. setOnlineList must run before
 * the list shows anything, because only it attaches the adapter.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveOnlineListActivity;
import com.alnoto.nemo.adapter.EveOrderCategoryAdapter;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.MusicApi;
import com.alnoto.nemo.api.http.EveOnlineApiImpl;
import com.alnoto.nemo.dialog.LoadingTask;
import com.alnoto.nemo.widget.CustomToast;
import com.alnoto.nemo.widget.EveListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EveOrderCategoryView extends LinearLayout {
    private String logTag = "EveOrderCategoryView";

    private EveBaseActivity activity;
    private EveOrderCategoryGridView gridView = null;
    private EveListView listView = null;

    /**
     * Candidates shown in the list: the entries passed to setOnlineList whose names are absent
     * from the ordered categories, plus any item taken out of the grid since then.
     */
    private ArrayList<EveCategoryEntry> selectedEntries = new ArrayList<EveCategoryEntry>();
    private EveOrderCategoryAdapter adapter = null;
    
    /**
     * Set by either move between grid and list; hasChanges also consults the grid's own flag for
     * changes made inside the grid.
     */
    private boolean orderChanged = false;

    public EveOrderCategoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EveOrderCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // The view must be inflated inside an EveBaseActivity, or this cast throws
        // ClassCastException; the setTitle and getString calls below rely on it.
        activity = (EveBaseActivity) context;
        View view = inflate(context, R.layout.eve_order_category_view, this);

        gridView = (EveOrderCategoryGridView) view.findViewById(R.id.orderGridView);
        listView = (EveListView) view.findViewById(R.id.orderListView);
        gridView.setOnItemClickListener(this.gridAddListener);

        adapter = new EveOrderCategoryAdapter(activity);
        adapter.setOptionClickListener(this.orderChangeListener);
        listView.setOnItemClickListener(this.itemClickListener);
        // A zero cache color hint keeps the list background transparent while it scrolls.
        listView.setCacheColorHint(0);
    }
    
    EveOrderCategoryAdapter.OnOptionClickListener orderChangeListener = new EveOrderCategoryAdapter.OnOptionClickListener() {
        @Override
        public void onOptionClick(int position, EveCategoryEntry item) {
            Log.i(logTag, "onOrderChange position = " + position + " entry = " + item.name);
            // Rejects positions outside the candidate list, so a stale click cannot remove the
            // wrong entry or throw.
            if (selectedEntries == null || selectedEntries.size() <= position || position < 0) {
                return;
            }
            orderChanged = true;
            selectedEntries.remove(position);
            // Inserts at size() - 1, so the moved item lands just before the last ordered
            // category: with five ordered entries it goes to index 4, and the former last entry
            // shifts to index 5.
            AppContext.getInstance().orderCategories.add(AppContext.getInstance().orderCategories.size()-1, item);
            gridView.stopDrag();
            if (adapter != null) {
                adapter.notifyDataSetChanged();   
            }

            // The count is read after the insert, so moving an item into a list of five shows six.
            activity.setTitle(activity.getString(R.string.online_order_category) + "(" + AppContext.getInstance().orderCategories.size() + ")");
        }
    };

    EveOrderCategoryGridView.OnRemoveListener gridAddListener = new EveOrderCategoryGridView.OnRemoveListener() {
        @Override
        public void onItemRemoved(int position, EveCategoryEntry item) {
            if (selectedEntries == null) {
                return;
            }
            orderChanged = true;
            // Appends the item taken out of the grid to the end of the candidate list.
            selectedEntries.add(item);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            activity.setTitle(activity.getString(R.string.online_order_category) + "(" + AppContext.getInstance().orderCategories.size() + ")");
        }

    };
    
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedEntries == null || position < 0 || position >= selectedEntries.size()) {
                return;
            }
            EveCategoryEntry entry = selectedEntries.get(position);
            // Marks the entry as a category query; runQuery passes this key to updateTrackFull
            // when the entry has no short name.
            entry.setFileKey("category");
            queryCategory(activity, entry);
        }
    };
	
	public void setOnlineList(ArrayList<EveCategoryEntry> pendingList) {
        refreshSelectedEntries(pendingList);
		adapter.setItems(selectedEntries);
		listView.setAdapter(adapter);
	}

	// Keeps only the named entries that are not already among the ordered categories.
	private void refreshSelectedEntries(ArrayList<EveCategoryEntry> pendingList) {
	    // Clears in place rather than replacing the list, so the click listeners keep mutating the
	    // same list object.
	    if (selectedEntries != null) {
	        selectedEntries.clear();
	    }
	    
	    ArrayList<EveCategoryEntry> orderCategories = AppContext.getInstance().orderCategories;
	    // Example: pending [A, B, unnamed] with ordered [B] leaves only A, because unnamed entries
	    // are skipped and B already has a match.
	    for (int i=0; i<pendingList.size(); i++) {
	        EveCategoryEntry pendingEntry = pendingList.get(i);
	        if (pendingEntry == null || pendingEntry.name == null || pendingEntry.name.length() == 0) {
	            continue;
	        }
	            
	        boolean hasEntry = false;
	        // Matching is by name only, using a linear scan of the ordered list for each pending
	        // entry.
	        for (int j=0; j<orderCategories.size(); j++) {
	            EveCategoryEntry orderEntry = orderCategories.get(j);
	            if (pendingEntry.name.equals(orderEntry.name)) {
	                hasEntry = true;
	                break;
	            }
	        }
	        
	        if (!hasEntry) {
	            selectedEntries.add(pendingEntry);
	        }
	    }
	}

    /**
     * The Boolean outcome of the background query reaches showResult through onSuccess.
     */
    public void queryCategory(Activity activity, EveCategoryEntry entry) {
        Log.d(logTag, "queryCategory");
        QueryCategoryTask task = new QueryCategoryTask(activity, R.string.online_loading, 0);
        task.execute(new EveCategoryEntry[]{entry});
    }
    
    /**
     * True once either listener has moved an entry or the grid reports a change of its own.
     */
    public boolean hasChanges() {
        return orderChanged || gridView.orderChanged;
    }

	/**
	 * LoadingTask subclass whose doInBackground fetches into resultEntries and whose onSuccess
	 * hands the Boolean outcome to showResult. An instance serves one query, because showResult
	 * sets resultEntries to null after use.
	 */
	private class QueryCategoryTask extends LoadingTask
	{
        EveCategoryEntry queryEntry;
        /**
         * Filled by the API call that receives it in runQuery and read later in showResult.
         */
        ArrayList<EveCategoryEntry> resultEntries = new ArrayList<EveCategoryEntry>();
        MusicApi categoryCallback = new EveOnlineApiImpl();

		@Override
		public void onSuccess(Object result) {
			showResult((Boolean)result);
		}
		@Override
		public Object doInBackground(Object[] params) {
			return runQuery((EveCategoryEntry[])params);
		}
		
		public QueryCategoryTask(Activity context, int progMessage, int requestCode)
		{
			super(context, progMessage, requestCode);
		}

		public Boolean runQuery(EveCategoryEntry ...params)
		{
		    queryEntry = (EveCategoryEntry)params[0];
		    // Entries with a short name go through insertCategoryItemFull, and the rest go through
		    // updateTrackFull using type, file key and id. Both calls fill resultEntries and
		    // return whether the fetch succeeded.
		    if(queryEntry.getShortName() != null) {
		    	return categoryCallback.insertCategoryItemFull(queryEntry.getShortName(), queryEntry.getPage(), false, resultEntries, queryEntry);    
		    }else{
		    	return categoryCallback.updateTrackFull(queryEntry.getType(), queryEntry.getFileKey(), 
		    			queryEntry.getId(), queryEntry.getPage(), false, resultEntries, queryEntry);
		    }
		}

		@Override
		public void onCancelled() {
			Log.i(logTag,"QueryCategoryLoadingDialog,onCancelled");
		}
		
		public void showResult(Boolean result) 
		{
            if(result){
                if (resultEntries.size() == 0) {
                    // A successful query that returns no entries only shows a toast and opens
                    // nothing.
                    CustomToast.makeToast(activity, "查询结果为空", Toast.LENGTH_SHORT).show();
                } else {
                    // Results are sorted only when the queried entry resolves to kind 2 and has no
                    // flags set; otherwise they keep the order the API returned.
                    if (queryEntry != null && queryEntry.resolveKind() == 2){
                        if (queryEntry.getFlags() == 0) {
                            Collections.sort(resultEntries, new Comparator(){
                                @Override
                                public int compare(Object a, Object b) {
                                	return compareEntries( (EveCategoryEntry) a, (EveCategoryEntry) b );
                                }
                                public int compareEntries( EveCategoryEntry a, EveCategoryEntry b )
                                {
                                    // Compares the entries' string forms ignoring case, so "beta"
                                    // sorts after "Alpha".
                                    return a.toString().compareToIgnoreCase(b.toString());
                                }
                                });
                        }
                    }
                    
                    EveOnlineListActivity.start(activity, queryEntry, resultEntries);
                    // Empties and releases the results once they are handed to the new screen.
                    resultEntries.clear();
                    resultEntries = null;
                }

            } else {
                CustomToast.makeToast(activity, "获取列表失败，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
            }
		}
	}

}
