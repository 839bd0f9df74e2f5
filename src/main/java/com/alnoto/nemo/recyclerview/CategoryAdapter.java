/*
 * Adapts a list of category entries to a RecyclerView in which every row holds a GridLayout
 * showing one category icon. Binding inflates a new ImageView and loads the icon bitmap from the
 * shared bitmap cache or from the file at the entry's extra-info path. It then replaces the grid's
 * contents with that image. The first position's image gets params spanning two rows and two
 * columns.
 */
package com.alnoto.nemo.recyclerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.Helper;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter 
{
	/**
	 * Holds the most recently inflated row view.
	 */
	private View inflatedView;
	/**
	 * Shared across binds and reset to null at the start of each icon lookup.
	 */
	private Bitmap bitmap = null;
	/** 数据源 */
	private ArrayList<EveCategoryEntry> categories;
	/** 上下文 */
	private Context context;
	/** layout资源id */
	protected int layoutResId;
	/**
	 * Static and reassigned by every CategoryViewHolder constructor, so it refers to the grid of
	 * the most recently created holder.
	 */
	public static  GridLayout categoryGridView;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return createHolder(viewGroup, viewType);
	}
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindCategory((CategoryViewHolder) viewHolder, position);
	}

	

	/**
	 * @param context
	 *            上下文
	 * @param layoutResId
	 *            Item的布局资源id
	 * @param categories
	 *            数据源集合
	 */
	public CategoryAdapter(Context context, int layoutResId, ArrayList<EveCategoryEntry> categories) {
		this.context = context;
		this.layoutResId = layoutResId;
		this.categories = categories;
	}

	/**
	 * 用于创建ViewHolder
	 */
	public CategoryViewHolder createHolder(ViewGroup viewGroup, int viewType) {
		// Row layouts are inflated with the parent for layout params but not attached, as
		// RecyclerView requires.
		inflatedView = LayoutInflater.from(context).inflate(layoutResId, viewGroup, false);
		return new CategoryViewHolder(inflatedView);
	}

	/**
	 * 将当前分类的图标添加到分类GridLayout中
	 */
	public void bindCategory(CategoryViewHolder holder, final int position) {
		ImageView iv;
		int size = categories.size();
		// Inflated with no parent, so the layout root's params are not applied; a new image view
		// is made on every bind.
		iv = (ImageView) LayoutInflater.from(context).inflate(R.layout.eve_online_listview_recyclerview_header_item, null);
		final EveCategoryEntry category = categories.get(position);
		if (position == 0) {
			// 创建一个GridLayout.Spec对象
			// 从第0行开始，占用两行
			GridLayout.Spec rowSpec = GridLayout.spec(0, 2);
			// 从第0列开始，占用两列
			GridLayout.Spec columnSpec = GridLayout.spec(0, 2);
			GridLayout.LayoutParams  params = new GridLayout.LayoutParams(
					rowSpec, columnSpec);
			iv.setLayoutParams(params);
		}
		BitmapCache bitmapCache = AppContext.getBitmapCache();
		bitmap = null;
		String iconPath = category.getExtraInfo();
		// Cache first, then the file on disk; a decoded bitmap is passed to the cache with its
		// path, and a file that fails to decode is deleted.
		if (bitmapCache.isCached(iconPath)) {
			bitmap = (Bitmap) bitmapCache.get(iconPath);
		} else if (Helper.fileExists(iconPath)) {
			bitmap = BitmapFactory.decodeFile(iconPath);
			if (bitmap != null) {
				bitmapCache.bitmapSize(iconPath, bitmap);
			}else {
				Helper.deleteFile(iconPath);
			}
		}
		// Missing or undecodable icons fall back to the default grid drawable.
		if (bitmap==null) {
			iv.setImageResource(R.drawable.cc_online_item_grid_default);
		}else{
			iv.setImageBitmap(bitmap);
		}
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A click only writes these two fields on the entry object.
				category.fileKey="category";
				category.parentId="nemo_main";
			}
		});
		// Views are cleared before adding, so a recycled row shows only the icon of the position
		// being bound.
		holder.gridView.removeAllViews();
		holder.gridView.addView(iv);
		for (int i = 0; i < size; i++) {
		}
	}

	@Override
	public int getItemCount() {
		return categories.size();
	}

	/**
	 * 查找分类GridLayout的ViewHolder
	 */
	
	public class CategoryViewHolder extends RecyclerView.ViewHolder {
		private final GridLayout gridView;
		
		public CategoryViewHolder(View view) {
			super(view);
			categoryGridView = (GridLayout) view.findViewById(AppContext.getResourceId("categoryGridView"));
			gridView = categoryGridView;
		}
	}
}
