/*
 * Shows the shared category list in a drag-to-reorder grid and applies each drag to that list in
 * place. The list object comes from AppContext, so reorders and removals here change the
 * application-wide list. Touch-down on leading locked positions or on the last position is
 * intercepted, a swap moves one entry, and a drag end with a listener set deletes the entry and
 * reports it.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.adapter.EveOrderGridAdapter;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveDragGridView;

import java.util.ArrayList;

public class EveOrderCategoryGridView extends EveDragGridView {
	private String TAG2 = "EveOrderCategoryGridView";

	private EveOrderGridAdapter adapter;
	private ArrayList<EveCategoryEntry> entries = null;
	/**
	 * Set by any accepted swap and never cleared here, so callers can read it to tell whether any
	 * swap happened.
	 */
	public boolean orderChanged = false;
	private OnRemoveListener removeListener = null;
	
	public EveOrderCategoryGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveOrderCategoryGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		Logger.debug(TAG2, "EveOrderCategoryGridView");
		// A context that is not an Activity gives the adapter null.
		Activity activity = (context instanceof Activity) ? (Activity) context : null;
		adapter  = new EveOrderGridAdapter(activity);
		this.entries = AppContext.getInstance().categoryEntries;
		adapter.setItems(entries);
		this.setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
		     
			int pos = this.pointToPosition(x, y);
			// Returning true on touch-down claims the gesture for the grid itself, so child views
			// do not receive it.
			if( pos < EveOrderGridAdapter.disabledCount) {
				return true;
			}
			
			if(pos == entries.size() - 1) {
				return true;
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}	
	
	@Override
	protected void onItemsSwap(int toPosition,int fromPosition){
		Logger.info(TAG2, "doFinishDrag toPosition = " + toPosition + " fromPosition = " + fromPosition);
		if(toPosition == fromPosition) return;
		// A move whose target lies in the locked area is ignored. Example with six entries, moving
		// from 2 to 5: removing index 2 and then inserting at 5 puts that entry last.
		if(toPosition < EveOrderGridAdapter.disabledCount) {
			return;
		}
		
		EveCategoryEntry item = entries.remove(fromPosition);
		entries.add(toPosition, item);
		orderChanged = true;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDragEnd(int position) {
		// remove item
		if(removeListener != null) {
			// Removal needs a listener; without one, the entry stays in the list.
			EveCategoryEntry removedItem = entries.remove(position);
			stopDrag();
			removeListener.onItemRemoved(position, removedItem);
		}
		
	}

	public void stopDrag() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The parameter type differs from AdapterView's, so this overloads rather than replaces that
	 * method and only stores the remove callback.
	 */
	public void setOnItemClickListener(OnRemoveListener listener) {
		this.removeListener = listener;
	}
	
	public interface OnRemoveListener {
		public void onItemRemoved(int position, EveCategoryEntry removedItem);
	}	
}
