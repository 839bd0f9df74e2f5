/*
 * Measures a staggered grid by measuring every item up front and adding each item's scroll-axis
 * size to the shortest span, so the RecyclerView can size itself to its content. The longest span
 * gives the scroll-axis size, while the cross-axis size is the screen's full width or height. An
 * EXACTLY spec replaces either value with the given size. The span totals live in a field sized at
 * construction and zeroed at the start of each pass.
 */
package com.alnoto.nemo.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alnoto.nemo.AppContext;

public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager
{
	/**
	 * Sized from the constructor's spanCount; each measure pass clears and refills it.
	 */
	private int[] columnHeights;
	private int[] measuredSize = new int[2];

	public MyStaggeredGridLayoutManager(int spanCount, int orientation)
	{
		super(spanCount, orientation);
		columnHeights = new int[spanCount];
		for (int i = 0; i < spanCount; i++)
		{
			columnHeights[i] = 0;
		}
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
	{
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		final int itemCount = getItemCount();
		final int cln = getSpanCount();
		int width = 0;
		int height = 0;

		// 通过测量获取数据的总大小
		for (int i = 0; i < cln; i++)
		{
			// Cleared each pass so totals from earlier measures do not carry over.
			columnHeights[i] = 0;
		}
		for (int i = 0; i < itemCount; i++)
		{
			measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
			        measuredSize);
			// Horizontal grids stack widths, vertical grids stack heights.
			if (getOrientation() == StaggeredGridLayoutManager.HORIZONTAL)
			{
				addToShortestColumn(measuredSize[0]);
			} else
			{
				addToShortestColumn(measuredSize[1]);
			}
		}
		if (getOrientation() == StaggeredGridLayoutManager.HORIZONTAL)
		{
			// 水平滚动
			width = getLargest(columnHeights);
			// The cross axis is the full screen height from the application's display metrics, not
			// the parent's spec, unless that spec is EXACTLY.
			height = AppContext.getApplication().getResources().getDisplayMetrics().heightPixels;

		} else
		{
			// 竖直滚动（垂直方向）
			width = AppContext.getApplication().getResources().getDisplayMetrics().widthPixels;
			int largest = getLargest(columnHeights);
			height = largest;
		}
		// Only EXACTLY overrides; AT_MOST and UNSPECIFIED keep the computed value without
		// clamping.
		width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
		height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;
		// 设置自己的测量结果
		setMeasuredDimension(width, height);
	}

	/**
	 * Sorts the array descending in place by swapping larger later entries forward, then returns
	 * the first; e.g. [30, 90, 60] becomes [90, 30, 60], then [90, 60, 30], returning 90. This
	 * reorders columnHeights, which the next pass clears.
	 */
	private int getLargest(int[] array)
	{
		int temp = 0;
		for (int j = 0; j < array.length; j++)
		{
			for (int i = j; i < array.length; i++)
			{
				if (array[j] < array[i])
				{ // 如果后边的数比前边的大 就将那个大的数和第一个数交换从而放到第一个位置
					temp = array[j];
					array[j] = array[i];
					array[i] = temp;
				}

			}

		}
		return array[0];
	}

	private void addToShortestColumn(int height)
	{
		int shortestIndex = 0;
		int n = columnHeights[0];
		for (int i = 1; i < columnHeights.length; i++)
		{
			// Strict comparison keeps the lowest index among equal heights; e.g. spans [50, 20,
			// 20] give the next item to span 1.
			if (n > columnHeights[i])
			{
				n = columnHeights[i];
				shortestIndex = i;
			}
		}
		columnHeights[shortestIndex] = columnHeights[shortestIndex] + height;
	}

	private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] measuredDimension)
	{
		try
		{
			// position 不小于 itemCount 时不测量
			if (position < getItemCount())
			{
				View view = recycler.getViewForPosition(position);
				if (view != null)
				{
					RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
					int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
					int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
					view.measure(childWidthSpec, childHeightSpec);

					// 获取子View的大小
					measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
					measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
					// Logs each child's layout-param height and its measured height with margins
					// at verbose level.
					Log.v("p.height", "" + p.height);
					Log.v("measuredDimension[1]", "" + measuredDimension[1]);
					recycler.recycleView(view); // 回收View到缓存中
				}
			}
		} catch (Exception e)
		{
			// Failures are only printed, leaving the previous item's size in measuredDimension for
			// the caller to add.
			e.printStackTrace();
		}
	}

}
