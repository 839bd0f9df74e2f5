/*
 * Shows category entries as text rows and lets at most one be selected at a time. Each click
 * clears `selectedParams`, then either deselects the clicked row or makes it the selected one,
 * recording its entry id under its position string. The list is then redrawn so the selected row
 * gets the filled background and all others the black one.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;

import java.util.HashMap;
import java.util.Map;

public class CategoryAdapter extends SectionedListAdapter<EveCategoryEntry> {
	
	private Activity activity = null;
	private Map<String, String> selectedParams = null;
	
	/**
	 * -1 means no row is selected; `getView` compares each position against this value to choose
	 * the filled or the black background.
	 */
	private int selectedPosition2 = -1;
	
	public CategoryAdapter(Activity a) {
		super(a, null);
		this.activity = a;
		selectedParams = new HashMap<String, String>();
	}
	
	public Map<String, String> getSelectedParams() {
		return selectedParams;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EveCategoryEntry entry = getItem(position);
		CategoryViewHolder holder = null;
		LayoutInflater mInflater = activity.getLayoutInflater();
		
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.eve_online_custom_item_textview, null);
            holder = new CategoryViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_categoryName);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
		
		holder.nameView.setText(entry.name);
		// The background is set on every bind, not only on inflate, because a recycled view may
		// still carry the previous row's selection drawable.
		if (selectedPosition2 == position) {
			holder.nameView.setBackgroundResource(R.drawable.shape_roundrectangle_fill);
		} else {
			holder.nameView.setBackgroundResource(R.drawable.shape_roundrectangle_black);
		}
		
		holder.nameView.setOnClickListener(new View.OnClickListener() {

			  @Override
            public void onClick(View v) {
			  	// clear selected items and set the drawable
			  	selectedParams.clear();
			    // A click on the already selected row deselects it and leaves the map empty. A
			    // click on any other row moves the selection there. Example: with 2 selected,
			    // clicking 2 gives -1 and {}, while clicking 5 gives 5 and {"5": id}.
			    if(selectedPosition2 == position) {
			      selectedPosition2 = -1;
			    } else {
			      selectedPosition2 = position;
			      selectedParams.put(position+"", entry.getId());
			    }
			    // A full redraw is needed so the previously selected row loses its filled
			    // background.
			    notifyDataSetChanged();
		    }
      });
		return convertView;
	}

	public class CategoryViewHolder {
		TextView nameView;
	}
}
