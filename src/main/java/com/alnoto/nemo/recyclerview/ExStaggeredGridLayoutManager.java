/*
 * Measures a staggered grid by measuring every item up front and stacking each item's size onto
 * the currently shortest span, so the RecyclerView can size itself to its content. The tallest
 * span becomes the height in vertical orientation or the width otherwise. EXACTLY specs keep the
 * given size, while AT_MOST and unspecified modes take the computed size without clamping it to
 * the limit.
 */
package com.alnoto.nemo.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

public class ExStaggeredGridLayoutManager extends StaggeredGridLayoutManager
{
	private int[] columnHeights;
	private int[] measuredSize = new int[2];

	public ExStaggeredGridLayoutManager(int spanCount, int orientation)
	{
		super(spanCount, orientation);
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
	{
		final int widthMode = View.MeasureSpec.getMode(widthSpec);
		final int widthSize = View.MeasureSpec.getSize(widthSpec);
		final int heightMode = View.MeasureSpec.getMode(heightSpec);
		final int heightSize = View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;
		final int itemCount = getItemCount();
		// 通过测量获取数据的总大小
		columnHeights = new int[getSpanCount()];
		for (int i = 0; i < itemCount; i++)
		{
			// Both specs use UNSPECIFIED mode, so each child reports the size it wants; e.g. two
			// spans with item heights 100, 50, 80 go [100,0], [100,50], [100,130], giving height
			// 130.
			measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
			        measuredSize);
			// 1 is StaggeredGridLayoutManager.VERTICAL.
			if (getOrientation() == 1)
			{
				// 竖直滚动（垂直方向）
				columnHeights[getMinIndex(columnHeights)] += measuredSize[1];
			} else
			{
				columnHeights[getMinIndex(columnHeights)] += measuredSize[0];
			}
		}
		if (getOrientation() == 1)
		{
			// 竖直滚动（垂直方向）
			width = widthSize;
			height = getMax(columnHeights);
		} else
		{
			width = getMax(columnHeights);
			// In horizontal orientation the height stays 0 unless the spec is EXACTLY.
			height = 0;
		}
		// 设置自己的测量结果
		setMeasuredDimension(widthMode == View.MeasureSpec.AT_MOST ? width : widthMode == View.MeasureSpec.EXACTLY ? widthSize : width, heightMode == View.MeasureSpec.AT_MOST ? height
		        : heightMode == View.MeasureSpec.EXACTLY ? heightSize : height);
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
					measuredDimension[1] = view.getMeasuredHeight() + p.topMargin + p.bottomMargin;

					// The view goes back to the recycler so the real layout pass can reuse it.
					recycler.recycleView(view); // 回收View到缓存中
				}
			}
		} catch (Exception e)
		{
			// Failures are only printed; measuredDimension then keeps the previous item's values,
			// which the caller adds again.
			e.printStackTrace();
		}
	}

	private int getMax(int[] arr)
	{
		// Reads arr[0], so the array must have at least one span.
		int max = arr[0];
		for (int a : arr)
		{
			if (a > max)
			{
				max = a;
			}
		}
		return max;
	}

	private int getMinIndex(int[] arr)
	{
		// Strict less-than keeps the lowest index among equal heights, so ties fill spans from the
		// first.
		int min = arr[0];
		int index = 0;
		for (int i = 0; i < arr.length; i++)
		{
			if (arr[i] < min)
			{
				min = arr[i];
				index = i;
			}
		}
		return index;
	}

}
