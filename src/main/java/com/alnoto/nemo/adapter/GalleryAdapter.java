/*
 * Binds category entries as grid cells with a square image, a title, a badge and a top-row spacer.
 * The image side is worked out from the screen width, the column count and a dp gap, and is
 * applied only when a cell is first inflated, so setColumnCount should be called before any cells
 * exist. Images come from the shared bitmap cache or are decoded from each entry's extra-info
 * path. A broadcast receiver registered in the constructor rebinds cells on theme list updates or
 * deletes, and unregisters itself on the exit broadcast.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.util.BitmapCache;
import com.alnoto.nemo.util.Helper;
import com.alnoto.nemo.util.Logger;

public class GalleryAdapter extends SectionedListAdapter<EveCategoryEntry>{
	Activity activity = null;

	private EveCategoryEntry selectedEntry;
	/**
	 * Number of columns in the grid this adapter fills; 2 switches cells to padded images with a
	 * foreground overlay.
	 */
	private int columnCount = 3;
	/**
	 * Gap subtracted from each column's width, in dp.
	 */
	private int gapDp = 60;
	
	private BitmapCache imageCache;
	private int imageSize;

	public GalleryAdapter(Activity context) {
		this(context, 4);
	}
	
	public GalleryAdapter(Activity context, int minWidthDp) {
		super(context, null);
		imageCache = AppContext.getBitmapCache();
		// Side of each square image in pixels: a 1080 px screen with 3 columns and 60 dp at 3 px
		// per dp gives 360 - 180 = 180.
		imageSize = AppContext.screenWidth/columnCount - (int)(AppContext.dpToPx(gapDp));
		activity = context;
		// Registered at construction; unregisterReceivers or the exit broadcast removes it.
		registerReceivers();
	}

	public void registerReceivers() {  
	     IntentFilter filter = new IntentFilter();  
	     filter.addAction("com.alnoto.nemo.ExitApp");  
	     filter.addAction("com.alnoto.nemo.theme.listupdate");  
	     filter.addAction("com.alnoto.nemo.theme.delete");
	     activity.registerReceiver(receiver, filter);  
	}
	
	public void unregisterReceivers() {  
		// Exceptions are swallowed so unregistering twice, for example after the exit broadcast,
		// has no further effect.
		try {
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.alnoto.nemo.ExitApp")) {
				unregisterReceivers();
			} else if (action.equals("com.alnoto.nemo.theme.listupdate") || "com.alnoto.nemo.theme.delete".equals(action)) {
				notifyDataSetChanged();
			}

		}
	};

	public class ViewHolder {
		ImageView iconView;
		ImageView foregroundView;
		ImageView downloadedBadge;
		TextView titleView;
		TextView spaceView;
		EveCategoryEntry entry;
	}

	private View bindEntryView(View view, final EveCategoryEntry entry, int index) {
		// Reuse relies on every view passed in having been made here with a ViewHolder tag.
		ViewHolder holder = view != null ? (ViewHolder) view.getTag() : null;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.eve_online_gallery_entry, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.iconView);
			holder.foregroundView = (ImageView) view.findViewById(R.id.iconFore);
			holder.downloadedBadge = (ImageView) view.findViewById(R.id.iconDownloaded);
			// The square size is set only on inflation; reused cells keep the size they were made
			// with.
			ViewGroup.LayoutParams layoutParams = holder.iconView.getLayoutParams();
			layoutParams.height = imageSize;
			layoutParams.width = imageSize;
			holder.iconView.setLayoutParams(layoutParams);

			holder.titleView = (TextView) view.findViewById(R.id.titleView);
			holder.spaceView = (TextView) view.findViewById(R.id.textSpace);
			view.setTag(holder);
			Logger.info("GridAdapter", "fillEntryView imageWidth="+imageSize);
		}
		
		// Load image
		Bitmap bm = null;
		String bitmapPath = entry.getExtraInfo();
		if(imageCache.isCached(bitmapPath))
		{
			bm = (Bitmap) imageCache.get(bitmapPath);
		}else{		
			// Decoding is tried without an existence check; a null result deletes any file at the
			// path so a bad file is not kept, and the default drawable is shown.
			bm = BitmapFactory.decodeFile(bitmapPath);
			if(bm == null)
			{
				if(Helper.fileExists(bitmapPath)){
					Helper.deleteFile(bitmapPath);
				}
			}else{
				imageCache.put(bitmapPath, bm);
			}
		}
		if(columnCount == 2)
		{
			int padding = (int)AppContext.dpToPx(8.0F);
			holder.iconView.setPadding(padding, padding, padding, padding);
			holder.foregroundView.setVisibility(View.VISIBLE);
		}
		if(bm==null){
			// Fewer than 3 columns uses the category default drawable, otherwise the grid-item
			// default.
			holder.iconView.setImageResource(columnCount<3?R.drawable.cc_online_music_category_default:R.drawable.cc_online_item_grid_default);
		}
		else
			holder.iconView.setImageBitmap(bm);
		
		if (entry.getName() != null) {
			holder.titleView.setText(entry.getName());
			// The badge shows only when a selected entry is set, its isBit64Flag is true and
			// AppContext.findByName returns non-null for this cell's name.
			if (selectedEntry != null && selectedEntry.isBit64Flag() && AppContext.getInstance().findByName(entry.getName()) != null) {
				holder.downloadedBadge.setVisibility(View.VISIBLE);
			} else {
				holder.downloadedBadge.setVisibility(View.GONE);
			}
		} else {
			holder.titleView.setText("");
			holder.downloadedBadge.setVisibility(View.GONE);
		}

		// The spacer shows only in the first row: with 3 columns, indexes 0, 1 and 2 show it and
		// index 3 onward hides it.
		if(index>(columnCount-1)){
			holder.spaceView.setVisibility(View.GONE);
		}else{
			holder.spaceView.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		EveCategoryEntry entry = items.get(position);
		view = bindEntryView(view, entry, position);
		return view;
	}
	
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		// Two columns narrow the gap to 50 dp: a 1080 px screen at 3 px per dp gives 540 - 150 =
		// 390 px images.
		if(this.columnCount == 2)
			this.gapDp = 50;
		imageSize = AppContext.screenWidth/this.columnCount - (int)(AppContext.dpToPx(gapDp));
	}

	public void setSelectedEntry(EveCategoryEntry selectedEntry) {
		this.selectedEntry = selectedEntry;
	}

}
