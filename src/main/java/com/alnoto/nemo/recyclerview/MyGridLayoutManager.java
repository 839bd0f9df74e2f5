/*
 * Measures a grid by measuring every item up front, grouping items in adapter order into lines of
 * spanCount cells, one cell per item, and summing those lines so a wrap-content RecyclerView takes
 * the size of its whole content. Within a line, sizes add along the cross axis and take the
 * maximum along the scroll axis; lines then stack along the scroll axis. EXACTLY uses the given
 * size, AT_MOST the smaller of limit and content, and UNSPECIFIED the content.
 */
package com.alnoto.nemo.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class MyGridLayoutManager extends GridLayoutManager {
	/**
	 * Reused output array: index 0 holds the width and index 1 the height of the last measured
	 * child, including margins and decorations.
	 */
	private int[] measuredSize = new int[2];

	public MyGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	public MyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout)
	{
		super(context, spanCount, orientation, reverseLayout);
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
	{
		final int width, height;
		final int widthMode = View.MeasureSpec.getMode(widthSpec);
		final int heightMode = View.MeasureSpec.getMode(heightSpec);
		final int widthSize = View.MeasureSpec.getSize(widthSpec);
		final int heightSize = View.MeasureSpec.getSize(heightSpec);
		int childWidthSize = 0;
		int childHeightSize = 0;
		int matchedWidth = 0;
		int matchedHeight = 0;

		int spanCount = getSpanCount();
		for (int i = 0; i < getItemCount(); i++)
		{
			measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
			        measuredSize);
			// Example, vertical with spanCount 3 and five 100 px wide items of heights 40, 60, 50,
			// 30, 70: the first line is 300 wide and 60 high, the second closes at the last item
			// as 200 wide and 70 high, giving 300 by 130.
			boolean isSpanFirst = i % spanCount == 0;
			if (isSpanFirst)
			{
				childWidthSize = measuredSize[0];
				childHeightSize = measuredSize[1];
			} else if (getOrientation() == OrientationHelper.VERTICAL)
			{
				childWidthSize += measuredSize[0];
				childHeightSize = Math.max(childHeightSize, measuredSize[1]);
			} else
			{
				childWidthSize = Math.max(childWidthSize, measuredSize[0]);
				childHeightSize += measuredSize[1];
			}

			// A line closes when it fills its spanCount cells or at the last item, so a partial
			// final line still counts.
			if ((isSpanFirst && spanCount == 1) || (i + 1) % spanCount == 0 || i == getItemCount() - 1)
			{
				if (getOrientation() == OrientationHelper.VERTICAL)
				{
					matchedWidth = Math.max(matchedWidth, childWidthSize);
					matchedHeight += childHeightSize;
				} else
				{
					matchedWidth += childWidthSize;
					matchedHeight = Math.max(matchedHeight, childHeightSize);
				}
			}
		}

		switch (widthMode)
		{
		case View.MeasureSpec.EXACTLY:
			width = widthSize;
			break;
		case View.MeasureSpec.AT_MOST:
			// AT_MOST is clamped to the limit here, unlike the staggered managers in this package.
			width = Math.min(widthSize, matchedWidth);
			break;
		case View.MeasureSpec.UNSPECIFIED:
		default:
			width = matchedWidth;
			break;
		}

		switch (heightMode)
		{
		case View.MeasureSpec.EXACTLY:
			height = heightSize;
			break;
		case View.MeasureSpec.AT_MOST:
			height = Math.min(heightSize, matchedHeight);
			break;
		case View.MeasureSpec.UNSPECIFIED:
		default:
			height = matchedHeight;
			break;
		}

		setMeasuredDimension(width, height);

	}

	private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension)
	{
		View view = recycler.getViewForPosition(position);
		if (view != null)
		{
			RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
			int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
			int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
			view.measure(childWidthSpec, childHeightSpec);
			// 获取解码后的具体宽度
			measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			// 获取解码后的具体高度
			measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
			// 加上 ItemDecoration 的尺寸
			Rect decorInsets = new Rect();
			// Item decoration insets are added so dividers and spacing count toward the total.
			calculateItemDecorationsForChild(view, decorInsets);
			measuredDimension[0] += decorInsets.left;
			measuredDimension[0] += decorInsets.right;
			measuredDimension[1] += decorInsets.top;
			measuredDimension[1] += decorInsets.bottom;
			// Returned to the recycler for reuse by the real layout pass.
			recycler.recycleView(view);
		}
	}

}
