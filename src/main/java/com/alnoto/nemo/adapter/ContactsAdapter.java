/*
 * Builds rows for a list of EveContacts: items found in excludedItems are drawn as group title
 * rows, and the rest as contact rows with an optional checkbox. Checking or unchecking a box adds
 * or removes the contact's contactId in checkedIds2 and passes that list to the
 * CheckedListListener. checkedIds2 is separate from the base class's checkedIds. setCheckable
 * decides, for later binds, whether contact rows show the checkbox.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveContacts;

import java.util.ArrayList;

public class ContactsAdapter extends SectionedListAdapter<EveContacts> {
    public interface CheckedListListener {
        void onCheckedListChanged(final ArrayList<Long> checkedIds);
    }

    Activity activity = null;
    /**
     * Starts at -1, and only setHighlightedPosition writes it.
     */
    private int highlightedPosition = -1;
    private boolean checkable = true;

    /**
     * Ordered list of checked contact ids; the contains checks in the checkbox listener keep each
     * id in it at most once.
     */
    private ArrayList<Long> checkedIds2 = new ArrayList<Long>();

    private CheckedListListener changeListener = null;

    public class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        CheckBox checkBox;
    }

    public ContactsAdapter(Activity activity) {
        super(activity, null);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row and ignores convertView, so each bind starts from a fresh
        // checkbox with no old listener. excludedItems must be set before rows are built, because
        // it is queried here for every row.
        EveContacts contact = getItem(position);
        View view = null;
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflator = activity.getLayoutInflater();
        if (excludedItems.contains(contact)) {
            view = inflator.inflate(R.layout.eve_group_title_row, null);
        } else {
            view = inflator.inflate(R.layout.eve_contacts_row, null);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.subtitleView = (TextView) view.findViewById(R.id.subTitleView);
        }
        holder.titleView = (TextView) view.findViewById(R.id.titleView);
        view.setTag(holder);

        if (!excludedItems.contains(contact)) {
            if (checkable) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The listener is attached before the setChecked call below, so restoring a
                // checked state fires it. The id is already in the list at that point, so the
                // contains guard turns that call into a no-op with no notification.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean check) {
                        if (check) {
                            if (!checkedIds2.contains(contact.contactId)) {
                                checkedIds2.add(contact.contactId);
                                notifyChanged();
                            }
                        } else {
                            if (checkedIds2.contains(contact.contactId)) {
                                checkedIds2.remove(contact.contactId);
                                notifyChanged();
                            }
                        }
                    }
                });
                holder.checkBox.setChecked(checkedIds2.contains(contact.contactId));
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }
        holder.titleView.setText(contact.displayName);

        return view;
    }

    /**
     * The view argument is not read, and the list is invalidated only when the position actually
     * changes.
     */
    public void setHighlightedPosition(View view, int position) {
        if (highlightedPosition != position) {
            highlightedPosition = position;
            notifyDataSetInvalidated();
        }
    }

    /**
     * Sets the listener that is told when the list of checked ids changes.
     *
     * @param listener
     *            listener for checked list changes
     */
    public void setCheckedListListener(CheckedListListener listener) {
        changeListener = listener;
    }

    private void notifyChanged() {
        if (changeListener != null) {
            // Passes the live list rather than a copy, so the listener holds the same list that
            // later checks keep changing.
            changeListener.onCheckedListChanged(checkedIds2);
        }
    }

    /**
     * Returns the checked contact ids.
     *
     * @return all checked ids
     */
    public ArrayList<Long> getCheckedIds() {
        // Returns the adapter's own list, so a caller that edits it changes which boxes show as
        // checked on the next bind.
        return this.checkedIds2;
    }

    /**
     * set listview row with checkbox or not.
     *
     * @param showCheck
     *            whether it has checkbox in row.
     */
    public void setCheckable(boolean showCheck) {
        checkable = showCheck;
    }
}
