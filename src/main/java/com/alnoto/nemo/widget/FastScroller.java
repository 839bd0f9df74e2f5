package com.alnoto.nemo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

/**
 * Joins an EveListView to its A-Z index strip: the strip shows the adapter's sections, touching
 * a letter moves the list there, and while the strip is held the current letter is drawn large in
 * the middle of the list.
 */
public class FastScroller implements FastScrollerIndex.IndexListener {

	private final EveListView list;
	private FastScrollerIndex scrollIndex;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF overlay = new RectF();
	private boolean active;
	private String currentSection;

	public FastScroller(Context context, EveListView list) {
		this.list = list;
		float density = context.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(40 * density);
		boxPaint.setColor(0x99000000);
		onSizeChanged(list.getWidth(), list.getHeight(), 0, 0);
	}

	public void setScrollIndex(FastScrollerIndex index) {
		if (scrollIndex != null && scrollIndex != index) {
			scrollIndex.setIndexListener(null);
		}
		scrollIndex = index;
		if (index != null) {
			index.setIndexListener(this);
			SectionIndexer indexer = getIndexer();
			index.setSections(indexer != null ? indexer.getSections() : null);
		}
	}

	private SectionIndexer getIndexer() {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof android.widget.HeaderViewListAdapter) {
			adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	@Override
	public void onIndexTouched(int section, boolean down) {
		active = down;
		SectionIndexer indexer = getIndexer();
		if (down && indexer != null && indexer.getSections() != null && section >= 0) {
			int position = indexer.getPositionForSection(section);
			if (position >= 0) {
				list.setSelection(position + list.getHeaderViewsCount());
			}
			currentSection = String.valueOf(indexer.getSections()[section]);
		}
		list.invalidate();
	}

	public void release() {
		if (scrollIndex != null) {
			scrollIndex.setIndexListener(null);
		}
		active = false;
	}

	public void onScroll(AbsListView view, int first, int visible, int total) {
		SectionIndexer indexer = getIndexer();
		if (indexer == null || indexer.getSections() == null) {
			return;
		}
		int section = indexer.getSectionForPosition(Math.max(0, first - list.getHeaderViewsCount()));
		if (section >= 0 && section < indexer.getSections().length) {
			currentSection = String.valueOf(indexer.getSections()[section]);
		}
	}

	public boolean isActive() {
		return active;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		float size = textPaint.getTextSize() * 2;
		overlay.set((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
	}

	public void draw(Canvas canvas) {
		if (!active || currentSection == null) {
			return;
		}
		canvas.drawRoundRect(overlay, overlay.width() / 8, overlay.width() / 8, boxPaint);
		canvas.drawText(currentSection, overlay.centerX(),
				overlay.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
	}
}
