/*
 * Shows theme rows, each with an icon, a name and an option toggle that expands a panel holding
 * set, detail and delete buttons. Panel button clicks become ACTION_* codes and are passed, with
 * the expanded row's index, to the registered `ThemeOptionListener`. A tap on the row body sends
 * `ACTION_NONE` with that row's position. Icons come from `AppContext.loadBitmap` using the item's
 * description, with a bundled default when that yields nothing.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.media.ThemeWrapper;

public class ThemeListAdapter extends SectionedListAdapter<ThemeWrapper> {
	public static final int ACTION_NONE = 0;
	public static final int ACTION_SET = 1;
	public static final int ACTION_DETAIL = 2;
	public static final int ACTION_DELETE = 3;
	
	Activity activity = null;
	
	private ThemeOptionListener optionListener = null;
	
	/**
	 * An unrecognised view id keeps `ACTION_SET`. The index is taken from `getExpandedIndex()`
	 * rather than from a bound position, because the panel buttons are visible only on the
	 * expanded row.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (optionListener == null) {
				return;
			}

			int ret = ACTION_SET;
			switch (v.getId()) {
			case R.id.themeSetBtn:
				ret = ACTION_SET;
				break;
			case R.id.themeDetailBtn:
				ret = ACTION_DETAIL;
				break;
			case R.id.themeDeleteBtn:
				ret = ACTION_DELETE;
				break;
			}
			int index = getExpandedIndex();
			optionListener.onOptionSelected(index, ret);
		}
	};
	
	public ThemeListAdapter(Activity activity, int height) {
		super(activity, null);
		this.activity = activity;
	}

	public ThemeListAdapter(Activity activity) {
		this(activity, 4);
	}
	
	private View bindView(View view, final ThemeWrapper item, final int position) {
	  
	    ThemeViewHolder holder;
	    if (view == null) {
	      view = activity.getLayoutInflater().inflate(R.layout.eve_theme_row, null);
	      holder = new ThemeViewHolder();
	      holder.iconView = (ImageView) view.findViewById(R.id.themeIcon);
	      holder.titleView = (TextView) view.findViewById(R.id.titleView);
	      holder.optionButton = (ImageView) view.findViewById(R.id.optionBtn);
	      holder.setButton = (TextView) view.findViewById(R.id.themeSetBtn);
	      holder.detailButton = (TextView) view.findViewById(R.id.themeDetailBtn);
	      holder.deleteButton = (TextView) view.findViewById(R.id.themeDeleteBtn);
	    } else {
	      holder = (ThemeViewHolder) view.getTag();
	    }
	    // The holder is tagged on both paths, so a recycled view keeps its holder.
	    view.setTag(holder);
	    
	    holder.setButton.setOnClickListener(actionClickListener);
	    holder.detailButton.setOnClickListener(actionClickListener);
	    holder.deleteButton.setOnClickListener(actionClickListener);
	    
	    final View optionView = view.findViewById(R.id.operate_layout);
	    final ImageView optionIcon = holder.optionButton;
	    
	    // Only the row at the expanded index shows the up arrow and the panel; every other row is
	    // collapsed on bind.
	    if (getExpandedIndex() == position) {
	    	optionIcon.setImageResource(R.drawable.listup);
	    	optionView.setVisibility(View.VISIBLE);
	    	optionView.setFocusable(false);
	    } else {
	    	optionIcon.setImageResource(R.drawable.listdown);
	    	optionView.setVisibility(View.GONE);
	    }
	    
	    holder.optionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A visible panel collapses. Otherwise the row expands; when an expanded index
				// then exists, a full redraw rebinds this row open and collapses any other, and if
				// not, only the icon is switched.
				if (optionView.getVisibility() == View.VISIBLE) {
					collapseItem(position);
					optionIcon.setImageResource(R.drawable.listdown);
				} else {
					expandItem(position);
					optionView.setFocusable(false);
					if (getExpandedIndex() != -1) {
						notifyDataSetChanged();
					} else {
						optionIcon.setImageResource(R.drawable.listup);
					}
				}
			}
		});
	    
	    // A null bitmap is replaced by a copy of the default category image, so the icon is never
	    // left empty.
	    holder.iconBitmap = AppContext.loadBitmap(item.description);
	    
	    if (holder.iconBitmap != null) {
	    	holder.iconView.setImageBitmap(holder.iconBitmap);
	    } else {
	    	holder.iconBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.cc_online_music_category_default));
	    	holder.iconView.setImageBitmap(holder.iconBitmap);
	    }
	    
	    // A null name clears the text so a recycled row does not keep the previous title.
	    if (item.name != null) {
	    	holder.titleView.setText(item.name);
	    } else {
	    	holder.titleView.setText("");
	    }
	    
	    // The body click reports this row's own position with `ACTION_NONE`, separately from the
	    // panel buttons.
	    View itemView = view.findViewById(R.id.viewItem);
		itemView.setFocusable(true);
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (optionListener != null) {
					optionListener.onOptionSelected(position, ACTION_NONE);
				}
			}
		});
	    
	    return view;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads the base class's `items` list directly, so the position must be within its bounds.
		final ThemeWrapper item = items.get(position);
		return bindView(convertView, item, position);
		
	}
	
	public void setOptionListener(ThemeOptionListener listener) {
		this.optionListener = listener;
	}
	
	@Override
	public View getExpandChildView(View buttonContainer, int expandPosition) {
		return buttonContainer.findViewById(R.id.operate_layout);
	}

	@Override
	public View getCollapseChildView(View buttonContainer, int expandPosition) {
		return buttonContainer.findViewById(R.id.operate_layout);
	}
	
	public class ThemeViewHolder {
		ImageView iconView;
		TextView titleView;
		ImageView optionButton;
		TextView setButton;
		TextView detailButton;
		TextView deleteButton;
		Bitmap iconBitmap;
	}
	
	public interface ThemeOptionListener {
		public void onOptionSelected(int position, int action);
	}
}
