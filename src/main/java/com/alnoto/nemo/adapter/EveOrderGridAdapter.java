/*
 * Renders entries as single text cells for a grid. The first disabledCount positions are drawn
 * disabled and are reported as not enabled through isEnabled, so the view draws them greyed and
 * the list treats them as non-clickable. The count is a public static field, so it is shared by
 * every instance.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;

public class EveOrderGridAdapter extends SectionedListAdapter<EveCategoryEntry> {
    /**
     * Static, so changing it affects every instance at once. With the value 3, positions 0, 1 and
     * 2 are disabled.
     */
    public static int disabledCount = 3;
    Activity activity = null;

    public EveOrderGridAdapter(Activity activity, int disabledCount) {
        super(activity, null);
        this.activity = activity;
    }

    public EveOrderGridAdapter(Activity activity) {
        this(activity, 4);
    }

    /**
     * The row's tag holds the TextView itself rather than a holder object, since each cell has
     * only one child view to bind.
     */
    private View bindView(View v, EveCategoryEntry item, int position) {
        TextView textView;
        if (v == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            v = inflater.inflate(R.layout.eve_order_grid_textview, null);
            textView = (TextView) v.findViewById(R.id.text);
            v.setTag(textView);
        } else {
            textView = (TextView) v.getTag();
        }

        textView.setText(item.name);
        // This mirrors isEnabled, so the drawn state matches the state the list reports for the
        // same position.
        if (position < disabledCount) {
            textView.setEnabled(false);
        } else {
            textView.setEnabled(true);
        }

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // Positions at or above the limit fall back to the superclass's answer, which may still
        // disable them.
        if (position < disabledCount) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        return bindView(v, items.get(position), position);
    }
}
