/*
 * Compound view that inflates its own layout and lets callers set the message shown in that
 * layout's text view from a string resource.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.R;

public class ProgressBar extends LinearLayout {

	protected TextView progressText;

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ProgressBar(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Inflating into this view makes the layout's contents its children, so findViewById can
		// resolve the text view right away.
		LayoutInflater.from(getContext()).inflate(R.layout.progress_bar, this);
		progressText = (TextView) findViewById(R.id.ProgressTextView);
	}

	public void setText(int resId) {
		progressText.setText(resId);
	}

}
