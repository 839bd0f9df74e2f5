/*
 * Grid of category entries backed by a GalleryAdapter; setOnlineList passes the items and the
 * selected entry to the adapter, and the column count can be changed afterwards.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.alnoto.nemo.adapter.GalleryAdapter;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveGridView;

import java.util.ArrayList;

public class EveCategoryGridView extends EveGridView {
	GalleryAdapter adapter;
	private String TAG = "EveCategoryView";
	private ArrayList<EveCategoryEntry> categories = null;

	public EveCategoryGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveCategoryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		Logger.debug(TAG, "EveOnlineListView");
		// A context that is not an Activity leaves this null, and the adapter is built with null.
		Activity activity = null;
		if(context instanceof Activity){
			activity = (Activity) context;
		}
		
		adapter = new GalleryAdapter(activity);
		
		setAdapter(adapter);
	}
	
	public void setOnlineList(ArrayList<EveCategoryEntry> list, EveCategoryEntry view) {
		Logger.debug(TAG, "setOnlineList");
		categories = list;
		adapter.setItems(categories);
		adapter.setSelectedEntry(view);
		
		Logger.debug(TAG, "leave setOnlineList");
	}
	
	public void setAdapterCountPerLine(int count) {
		if (adapter != null)
			adapter.setColumnCount(count);
	}
	
	/**
	 * Only unregisters the adapter's receivers; the items are not reloaded.
	 */
	public void refreshAdapter() {
		if (adapter != null)
			adapter.unregisterReceivers();
	}
	
}
