package com.alnoto.nemo.widget;

import android.view.View;
import android.widget.ListView;

/**
 * A list adapter whose rows (or children) open an extra view in place, one at a time, with animations.
 * SectionedListAdapter implements it for flat lists, PinnedHeaderExpandableListView.PinnedHeaderAdapter
 * for grouped lists.
 */
public interface ExpandController {

	/** Attaches the list that shows this adapter; it is used for the animations. */
	void attachListView(ListView listView);

	/** The view below the expanded row that slides in when the row expands. */
	View getExpandChildView(View parentView, int position);

	/** The view inside the row that is shown while the row is expanded. */
	View getCollapseChildView(View parentView, int position);

	boolean canExpand(int position);

	boolean supportsExpand();

	void resetExpanded();

	void expandItem(int position);

	void collapseItem(int position);

	/** The flat position of the expanded row, or -1. */
	int getExpandedIndex();

	boolean isAnimationEnabled();
}
