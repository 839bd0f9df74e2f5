/*
 * Adapts a list of T to a RecyclerView with an optional header view before the data and, when
 * load-more is enabled, one trailing footer row whose text follows the load-more state.
 * getItemCount and getItemViewType fix which position is which kind of row. createHolder builds a
 * holder for each view type, and bindHolder shifts positions back by one when a header is set
 * before passing the data item to the subclass's convert. Row clicks come back to this adapter,
 * which forwards the data index stored in each row's tag to the registered ItemClickListener.
 */
package com.alnoto.nemo.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseHeaderFooterAdapter<T> extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener
{

	public static final int TYPE_HEADER = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_FOOTER = 2;
	public static final int TYPE_EXTRA = 3;

	public static final int STATE_LOAD_MORE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOADED = 2;

	public interface ItemClickListener
	{
		void onItemClick(View view, int postion);

		void onItemLongClick(View view, int postion);
	}

	/** 数据源 */
	private List<T> data;
	/** 上下文 */
	private Context context;

	/** layout资源id */
	protected int layoutResId;
	/** Listener */
	private ItemClickListener clickListener;

	/**
	 * Fixed at construction; when true the last adapter position is always the load-more footer.
	 */
	private boolean loadMoreEnabled;

	/**
	 * Supplied by the caller and reused as the single header row; a non-null value adds one
	 * position before the data.
	 */
	private View headerView;
	/**
	 * Overwritten with a freshly inflated footer layout each time a footer holder is created.
	 */
	private View footerView;

	/**
	 * When true and no header view is set, position 0 gets the header view type and a separately
	 * inflated enlarged layout, but is still bound to data item 0.
	 */
	private boolean firstItemLarge;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		return createHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		bindHolder((BaseViewHolderHelper) viewHolder, position);
	}

	/**
	 * Lets a header row span every column of a staggered grid once it is attached.
	 */
	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder)
	{
		applyFullSpanForHeader((BaseViewHolderHelper) viewHolder);
	}

	public void setHeaderView(View headerView)
	{
		this.headerView = headerView;
		notifyItemInserted(0);
	}

	public void setFooterView(View footerView)
	{
		this.footerView = footerView;
	}

	public void setFirstItemLarge(boolean firstItemLarge)
	{
		this.firstItemLarge = firstItemLarge;
		notifyDataSetChanged();
	}

	private int loadMoreState = STATE_LOAD_MORE;

	/**
	 * The list is kept by reference, so setData, addItem and the other mutators change the
	 * caller's list.
	 */
	public BaseHeaderFooterAdapter(Context context, int layoutResId, List<T> data, boolean loadMoreEnabled)
	{
		this.context = context;
		this.layoutResId = layoutResId;
		this.data = data;
		this.loadMoreEnabled = loadMoreEnabled;
	}

	/**
	 * Example with 5 data items, a header and load-more on: getItemCount is 7, position 6 is the
	 * footer, position 0 the header, and positions 1 to 5 are items.
	 */
	@Override
	public int getItemViewType(int position)
	{
		// The footer check comes first, so the last row is a footer even when it is also position
		// 0, as with an empty list, no header and load-more on.
		if (position + 1 == getItemCount() && loadMoreEnabled)
		{
			return TYPE_FOOTER;
		} else
		{
			if (headerView == null && !firstItemLarge)
			{
				return TYPE_ITEM;
			}
			if (position == TYPE_HEADER)
			{
				return TYPE_HEADER;
			} else
			{
				return TYPE_ITEM;
			}
		}
	}

	public void applyFullSpanForHeader(BaseViewHolderHelper holder)
	{
		// The base attach callback runs here because onViewAttachedToWindow delegates to this
		// method instead of calling super.
		super.onViewAttachedToWindow(holder);
		ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
		// Only staggered grid params have a full-span flag; it is set true for position 0 and
		// false otherwise, so a recycled holder does not keep a stale span.
		if (headerView != null && lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams)
		{
			((android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(holder.getLayoutPosition() == 0);
		}
	}

	/**
	 * 创建新的ViewHolder
	 */
	public BaseViewHolderHelper createHolder(ViewGroup viewGroup, int viewType)
	{

		if (viewType == TYPE_HEADER && headerView != null)
		{
			return new BaseViewHolderHelper(headerView);
		}
		int width = AppContext.getApplication().getResources().getDisplayMetrics().widthPixels;
		// Reached only when no header view is set; the enlarged first item gets LinearLayout
		// params of a quarter of the screen width by a third of it, e.g. 270 by 360 px on a 1080
		// px wide screen.
		if (viewType == TYPE_HEADER && firstItemLarge)
		{
			View v = LayoutInflater.from(context).inflate(AppContext.getLayoutId("eve_online_listview_recyclerview2"), viewGroup, false);
			v.setLayoutParams(new LinearLayout.LayoutParams(width / 4, width / 3));
			return new BaseViewHolderHelper(v);
		}
		if (viewType == TYPE_FOOTER)
		{
			footerView = LayoutInflater.from(context).inflate(AppContext.getLayoutId("custom_footerview"), viewGroup, false);
			return new LoadMoreViewHolder(footerView);
		}

		View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
		return new BaseViewHolderHelper(view);
	}

	private class LoadMoreViewHolder extends BaseViewHolderHelper
	{
		private TextView loadMoreText;

		public LoadMoreViewHolder(View itemView)
		{
			super(itemView);
			loadMoreText = (TextView) itemView.findViewById(AppContext.getResourceId("tv_addFooter"));
		}
	}

	/**
	 * 绑定数据到View中
	 */
	public void bindHolder(BaseViewHolderHelper helper, int position)
	{
		// A supplied header is shown as given and gets no binding; an enlarged first item falls
		// through and is bound like a data row.
		if (getItemViewType(position) == TYPE_HEADER && headerView != null)
		{
			return;
		}
		if (getItemViewType(position) == TYPE_FOOTER)
		{
			LoadMoreViewHolder holder = (LoadMoreViewHolder) helper;
			switch (loadMoreState)
			{
			case STATE_LOAD_MORE:
				holder.loadMoreText.setText(AppContext.getString("moreView_load_more"));
				break;
			case STATE_LOADING:
				holder.loadMoreText.setText(AppContext.getString("moreView_loading_more"));
				break;

			case STATE_LOADED:
				holder.loadMoreText.setText(AppContext.getString("moreView_loaded_more"));
				break;
			default:
				break;
			}
		} else
		{

			// Converts the adapter position to a data index; e.g. with a header, position 3 binds
			// data.get(2).
			if (headerView != null)
			{
				position = position - 1;
			}
			// The data index stored here is what onClick and onLongClick pass to the listener.
			helper.itemView.setTag(position);
			helper.itemView.setOnClickListener(this);
			helper.itemView.setOnLongClickListener(this);
			convert(helper, data.get(position), position);
		}
	}

	/**
	 * 将当前条目的数据绑定到ViewHolder上
	 */
	protected abstract void convert(BaseViewHolderHelper holder, T item, int position);

	/**
	 * The header adds one position and load-more adds one footer, so the count runs from
	 * data.size() to data.size() + 2.
	 */
	@Override
	public int getItemCount()
	{
		if (headerView != null)
		{
			if (loadMoreEnabled)
			{
				return data.size() + 2;
			} else
			{
				return data.size() + 1;
			}
		} else
		{
			if (loadMoreEnabled)
			{
				return data.size() + 1;
			} else
			{
				return data.size();
			}
		}
	}

	public void setOnItemClickListener(ItemClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onClick(View v)
	{
		if (clickListener != null)
		{
			// The tag is the data index set in bindHolder; header and footer rows never get this
			// adapter as click listener.
			clickListener.onItemClick(v, (int) v.getTag());
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (clickListener != null)
		{
			clickListener.onItemLongClick(v, (int) v.getTag());
		}
		// Returning true consumes the long press whether or not a listener is set, so no normal
		// click follows it.
		return true;
	}

	/**
	 * The input is copied before clearing, so passing the adapter's own list back in does not
	 * empty it; the adapter keeps the same list object.
	 */
	public void setData(List<T> data)
	{
		List<T> newData = new ArrayList<T>(data);
		this.data.removeAll(this.data);
		this.data.addAll(newData);
		this.notifyDataSetChanged();
	}

	public void addItem(int position, T item)
	{
		data.add(position, item);
		// Data indices are shifted by the header offset, since RecyclerView notifications use
		// adapter positions.
		this.notifyItemInserted(position + headerOffset());
	}

	public void moveItem(int fromPosition, int toPosition)
	{
		Collections.swap(data, fromPosition, toPosition);
		this.notifyItemMoved(fromPosition + headerOffset(), toPosition + headerOffset());
	}

	public void removeItem(int position)
	{
		data.remove(position);
		this.notifyItemRemoved(position + headerOffset());
	}

	private int headerOffset()
	{
		return headerView != null ? 1 : 0;
	}

	public void addData(List<T> data)
	{
		this.data.addAll(data);
		this.notifyDataSetChanged();
	}

	public void setLoadMoreState(int state)
	{
		this.loadMoreState = state;
		this.notifyDataSetChanged();
	}


	public int dpToPx(float dp)
	{
		float pxToDpCons = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest, e.g. 10 dp at density 2.75 gives 27.5 +
		// 0.5 = 28 px.
		return (int) (dp * pxToDpCons + 0.5f);
	}

	public int pxToDp(Context context, float px)
	{
		float dpToPxCons = this.context.getResources().getDisplayMetrics().density;
		return (int) (px / dpToPxCons + 0.5f);
	}

}
