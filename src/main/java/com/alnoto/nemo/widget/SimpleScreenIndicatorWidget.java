/*
 * Screen indicator that adds one ImageView per added screen and restyles all of them whenever the
 * current screen changes. In dot style it shows padded dots, and in bar style it shows
 * equal-weight 7dp segments.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;

public class SimpleScreenIndicatorWidget extends LinearLayout implements
		EveScrollScreen.ScreenIndicator {

	/**
	 * Read when each screen is added and on every setCurrentScreen. Setting it after screens exist
	 * changes their images but not their padding or layout.
	 */
	private boolean dotStyle = false;

	public SimpleScreenIndicatorWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onScreenAdded() {
		ImageView view = new ImageView(getContext());
		if (dotStyle) {
			view.setPadding(15, 10, 15, 10);
			addView(view);
		} else {
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int) AppContext
							.dpToPx(7.0F));
			lp.weight = 1;
			view.setLayoutParams(lp);
			addView(view);
		}
	}

	@Override
	public void setCurrentScreen(int screen) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView v = (ImageView) getChildAt(i);
			if (dotStyle) {
				if (i == screen) {
					v.setImageResource(R.drawable.cc_screen_indicate_pot_selected);
				} else {
					v.setImageResource(R.drawable.cc_screen_indicate_pot);
				}				
			} else {
				// Bar style fills every segment up to and including the current screen. For screen
				// 2 of 5, segments 0 to 2 are colored, and 3 and 4 are black at alpha 128 of 255.
				if (i <= screen) {
					v.setBackgroundColor(Color.parseColor("#D95037"));
				} else {
					v.setBackgroundColor(Color.parseColor("#000000"));
					v.getBackground().setAlpha(128);
				}
			}
		}

	}

	@Override
	public void setPointStyle(boolean ispoint) {
		dotStyle = ispoint;
	}
}
