/*
 * Lists order categories as rows that each hold a title and an option button. A tap on the button
 * is passed, with the row's position and entry, to the listener registered through
 * setOptionClickListener. The superclass is given no initial item list.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;

import java.util.ArrayList;

public class EveOrderCategoryAdapter extends SectionedListAdapter<EveCategoryEntry> {
    Activity activity = null;
    /**
     * Returned by reference from getSelectedIds2, so callers share and change this same list;
     * nothing else in this class reads or writes it.
     */
    private ArrayList<Long> selectedIds2 = new ArrayList<Long>();
    private OnOptionClickListener optionClickListener = null;

    public EveOrderCategoryAdapter(Activity activity) {
        super(activity, null);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // The entry comes from the superclass's getItem rather than from indexing items directly.
        final EveCategoryEntry item = getItem(position);
        LayoutInflater mInflater;
        OrderCategoryHolder holder = null;

        if (v == null) {
            mInflater = activity.getLayoutInflater();
            v = mInflater.inflate(R.layout.eve_order_category_row, null);
            holder = new OrderCategoryHolder();
            holder.optionButton = (ImageView) v.findViewById(R.id.optionBtn);
            holder.titleView = (TextView) v.findViewById(R.id.titleView);
            v.setTag(holder);
        } else {
            holder = (OrderCategoryHolder) v.getTag();
        }
        holder.titleView.setText(item.name);

        // The listener is replaced on every bind, so a recycled row reports its current position
        // and entry. Taps are ignored while no listener is set.
        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionClickListener != null) {
                    optionClickListener.onOptionClick(position, item);
                }
            }
        });
        return v;
    }

    public interface OnOptionClickListener {
        void onOptionClick(int position, EveCategoryEntry item);
    }

    public class OrderCategoryHolder {
        TextView titleView;
        ImageView optionButton;
    }

    /**
     * Replaces any earlier listener, and rows bound afterwards pick up the new one when clicked;
     * passing null disables the callbacks.
     */
    public void setOptionClickListener(OnOptionClickListener lisenter) {
        this.optionClickListener = lisenter;
    }

    public ArrayList<Long> getSelectedIds2() {
        return this.selectedIds2;
    }
}
