package com.alnoto.nemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.alnoto.nemo.R;

/**
 * Shown when a category returns no items. It is clickable so the owning library's click listener
 * can retry the query.
 */
public class EveOnlineEmptyView extends LinearLayout {

	public EveOnlineEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.eve_online_empty, this);
		setClickable(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ignore touches while the view sits more than 50px from the window's left edge
		int pos[] = new int[2];
		getLocationInWindow(pos);
		if (pos[0] > 50) return false;
		return super.onTouchEvent(ev);
	}
	
}
