package com.alnoto.nemo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z index strip beside a list: shows the list's section letters top to bottom; touching or
 * sliding over a letter moves the list to that section (through the FastScroller that owns it).
 */
public class FastScrollerIndex extends View {

	public interface IndexListener {
		void onIndexTouched(int section, boolean down);
	}

	private Object[] sections;
	private int touchedSection = -1;
	private IndexListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FastScrollerIndex(Context context) {
		this(context, null);
	}

	public FastScrollerIndex(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setSections(Object[] sections) {
		this.sections = sections;
		invalidate();
	}

	public void setIndexListener(IndexListener listener) {
		this.listener = listener;
	}

	/** The section under the given y, or -1 when there are no sections. */
	public int sectionAt(float y) {
		if (sections == null || sections.length == 0) {
			return -1;
		}
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int section = height <= 0 ? 0 : (int) ((y - getPaddingTop()) * sections.length / height);
		return Math.max(0, Math.min(sections.length - 1, section));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int section = sectionAt(event.getY());
			if (section != touchedSection && listener != null && section >= 0) {
				listener.onIndexTouched(section, true);
			}
			touchedSection = section;
			return true;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (listener != null) {
				listener.onIndexTouched(touchedSection, false);
			}
			touchedSection = -1;
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (sections == null || sections.length == 0) {
			return;
		}
		float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) sections.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < sections.length; i++) {
			float y = getPaddingTop() + cell * i + (cell - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(String.valueOf(sections[i]), x, y, paint);
		}
	}
}
