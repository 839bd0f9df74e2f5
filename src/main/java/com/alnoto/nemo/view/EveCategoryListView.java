/*
 * List of category entries backed by an EveOnlineListAdapter, with divider and padding styles
 * chosen from the parent entry's flags. Callers must call setAdapter() before setOnlineList or
 * setOnOptionButtonClickListener, because the adapter is created there. When a scroll screen is
 * attached, touches over it are left to that screen instead of the list.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.EveOnlineListAdapter;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.EveListView;
import com.alnoto.nemo.widget.EveScrollScreen;

import java.util.ArrayList;

public class EveCategoryListView extends EveListView {
	private String TAG = "EveCategoryView";
	EveOnlineListAdapter adapter;
	private EveScrollScreen scrollScreen;
	private ArrayList<EveCategoryEntry> categories = null;
	Activity activity = null;
	
	public EveCategoryListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EveCategoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The cast needs an Activity context; any other context fails here.
		activity = (Activity)context;
	}
	
	/**
	 * Creates the adapter only once, with whatever categories are set at that time, which is null
	 * before the first setOnlineList.
	 */
	public void setAdapter() {
		if(adapter == null)
			adapter = new EveOnlineListAdapter(activity, categories);
		adapter.attachListView(this);
		this.setAdapter(adapter);
	}
	public EveOnlineListAdapter getEveAdapter()
	{
		return adapter;
	}
	
	public void setOnlineList(ArrayList<EveCategoryEntry> list, EveCategoryEntry view) {
		Logger.debug(TAG, "setOnlineList");
		categories = list;
		if(view != null){
			adapter.setDisplayMode(view.getFlags());

			float density =  getResources().getDisplayMetrics().density;
			// Bit 8 wins over bit 0x80. Both give a transparent 5 dp divider, but only bit 8 adds
			// side padding and only 0x80 turns off the adapter animation. For example, at density
			// 2.0 the padding is (int)(5 * 2.0) = 10 px.
			if((view.getFlags() & 8) != 0){
				this.setDivider(getResources().getDrawable(R.color.transparent));
				int padding = (int)(5 * density);
				this.setDividerHeight(padding);
				this.setPadding(padding, 0, padding, 0);
			}else if((view.getFlags() & 0x80) != 0){
				adapter.setAnimationEnabled(false);
				this.setDivider(getResources().getDrawable(R.color.transparent));
				int padding = (int)(5 * density);
				this.setDividerHeight(padding);
			}
		}
		adapter.setItems(categories);
		adapter.notifyDataSetChanged();
		
		Logger.debug(TAG, "leave setOnlineList");
	}
	
	public void setOnOptionButtonClickListener(EveOnlineListAdapter.ItemActionListener mOnOptionButtonClickListener) {
		adapter.setSelectionListener(mOnOptionButtonClickListener);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The cut-off is the scroll screen's bottom plus its window y, minus the list's screen y.
		// For example, with bottom 300, window y 100 and list y 50, touches with y below 350 are
		// not intercepted.
		if(scrollScreen != null && scrollScreen.isShown()) {
			int[] screenLocation = new int[2];
			int[] listLocation = new int[2];
			scrollScreen.getLocationInWindow(screenLocation);
			this.getLocationOnScreen(listLocation);
			// touches above the bottom of the scroll screen are left to it
			if(ev.getY() < scrollScreen.getBottom() + screenLocation[1] - listLocation[1])
				return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	public void setEveScrollScreen(EveScrollScreen screen)
	{
		scrollScreen = screen;
	}
}
