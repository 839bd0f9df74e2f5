/*
 * Inflates the not-logged-in layout as a clickable panel that takes touches only while its left
 * edge is within 50 pixels of the window's left side.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.alnoto.nemo.R;

public class EveCuNotLoginView extends LinearLayout {

	public EveCuNotLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.eve_cu_notlogin, this);
		setClickable(true);
	}
	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		int[] location=new int[2];
		this.getLocationInWindow(location);
		// For example, at x = 120 the method returns false, so the event is not consumed and goes
		// back to the parent.
		if(location[0]>50){
			
			return false;
		}
		return super.onTouchEvent(arg0);
	}
}
