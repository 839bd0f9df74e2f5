/*
 * Binds EveContacts to rows of the eve_contacts_entry layout. Each row has a title, a subtitle, a
 * contact image and an option button that opens a panel holding change-ring and remove buttons.
 * Taps become the ACTION_ constants and go to one EntryActionListener with an index: entry taps
 * carry the row position, and panel buttons carry the base class's expanded index. The row whose
 * contact is the same object as selectedContact is drawn as an add row and reports ACTION_ADD
 * instead of ACTION_SELECT. Opening and closing the panel goes through expandItem and collapseItem
 * of SectionedListAdapter, so attachListView must have been called first.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveContacts;

public class ContactEntryAdapter extends SectionedListAdapter<EveContacts> {
    /**
     * Action codes passed as the second argument of EntryActionListener.onEntryAction.
     */
    public static final int ACTION_SELECT = 0;
    public static final int ACTION_CHANGE_RING = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_ADD = 3;

    Activity activity = null;
    public boolean highlightEnabled = false;
    private EntryActionListener listener;
    /**
     * Compared by reference in getView, so only this exact object, not an equal one, turns its row
     * into the add row.
     */
    private EveContacts selectedContact = null;

    public class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        TextView addTitleView;
        ImageButton optionButton;
        TextView changeRingButton;
        TextView removeButton;
        ImageView contactImage;
    }

    /**
     * One listener shared by every row's change-ring and remove buttons. It reports the current
     * expanded index rather than the row the view came from; these buttons sit in the option
     * panel, which getView shows only on the expanded row. Any other view id falls back to
     * ACTION_SELECT.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                int viewId = view.getId();
                int action = ACTION_SELECT;
                if (viewId == R.id.btnChangeRing) {
                    action = ACTION_CHANGE_RING;
                } else if (viewId == R.id.btnRemove) {
                    action = ACTION_REMOVE;
                }
                listener.onEntryAction(getExpandedIndex(), action);
            }
        }
    };

    public ContactEntryAdapter(Activity activity) {
        // No items are passed here, so the base class starts on an empty list and getCount is 0
        // until setItems supplies data.
        super(activity, null);
        this.activity = activity;
    }

    public void setSelectedContact(EveContacts selectedContact) {
        this.selectedContact = selectedContact;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        final EveContacts contact = getItem(position);

        // Views are recycled: a fresh inflation caches its children in a ViewHolder stored as the
        // tag, and a reused convertView reads them back.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.eve_contacts_entry, null);
            holder.titleView = (TextView) view.findViewById(R.id.titleView);
            holder.subtitleView = (TextView) view.findViewById(R.id.subTitleView);
            holder.addTitleView = (TextView) view.findViewById(R.id.titleAdd);
            holder.optionButton = (ImageButton) view.findViewById(R.id.btnOption);
            // The option button stays clickable but not focusable, so the row itself can still
            // take clicks in the ListView.
            holder.optionButton.setClickable(true);
            holder.optionButton.setFocusable(false);
            holder.changeRingButton = (TextView) view.findViewById(R.id.btnChangeRing);
            holder.removeButton = (TextView) view.findViewById(R.id.btnRemove);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_img);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        final ImageButton optionButton = holder.optionButton;
        // Setting onclicklistener for entry layout
        final View entryView = view.findViewById(R.id.viewItem);
        final View optionView = view.findViewById(R.id.viewOption);
        // The listener is replaced on every bind so it captures this row's position and contact. A
        // tap on the add row reports ACTION_ADD, and a tap on any other row reports ACTION_SELECT.
        entryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (selectedContact == contact) {
                        listener.onEntryAction(position, ACTION_ADD);
                    } else {
                        listener.onEntryAction(position, ACTION_SELECT);
                    }
                }
            }
        });

        // Setting onclicklisteners for buttons
        holder.changeRingButton.setOnClickListener(buttonClickListener);
        holder.removeButton.setOnClickListener(buttonClickListener);
        holder.changeRingButton.setClickable(true);
        holder.removeButton.setClickable(true);

        // The panel shows only on the expanded row and only while no action mode runs, because the
        // base class's onStart sets expanded to true.
        if (getExpandedIndex() == position && !expanded) {
            optionView.setVisibility(View.VISIBLE);
            holder.optionButton.setImageResource(R.drawable.listup);
            optionView.setFocusable(false);
        } else {
            optionView.setVisibility(View.GONE);
            holder.optionButton.setImageResource(R.drawable.listdown);
        }

    	// The add row hides the title, subtitle and option button and shows the display name in
    	// addTitleView with the add icon. The else branch restores all of these, because a
    	// recycled view may still carry the add-row state.
    	if (selectedContact == contact) {
            holder.addTitleView.setVisibility(View.VISIBLE);
            holder.addTitleView.setText(contact.displayName);
            holder.titleView.setVisibility(View.GONE);
        	holder.subtitleView.setVisibility(View.GONE);
        	holder.optionButton.setVisibility(View.GONE);
            holder.contactImage.setImageResource(R.drawable.add_n);
        } else {
            holder.addTitleView.setVisibility(View.GONE);
	    	holder.titleView.setVisibility(View.VISIBLE);
        	holder.subtitleView.setVisibility(View.VISIBLE);
        	holder.optionButton.setVisibility(View.VISIBLE);
            holder.contactImage.setImageResource(R.drawable.contact_default);
        }
        

        // If the panel is showing, the row collapses. Otherwise expandItem shows this row's panel
        // and hides the previous one, and notifyDataSetChanged rebinds every row so each arrow
        // icon follows the new expanded index. The icon is set directly only if the expanded index
        // is still -1 after expandItem.
        holder.optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if (optionView.getVisibility() == View.VISIBLE) {
                    collapseItem(position);
                    optionButton.setImageResource(R.drawable.listdown);
                } else {
                    expandItem(position);
                    optionView.setFocusable(false);
                    if (getExpandedIndex() != -1) {
                    	notifyDataSetChanged();
                    } else {
                    	optionButton.setImageResource(R.drawable.listup);
                    }
                }
			}
		});

        if (contact.displayName != null) {
            holder.titleView.setText(contact.displayName);
        } else {
            holder.titleView.setText("");
        }
        // This runs after the visibility branch above, so a null ringtone name hides the subtitle
        // even on a row that branch made visible.
        if (contact.ringtoneName != null) {
            holder.subtitleView.setText(contact.ringtoneName);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }

        return view;
    }

    public void setActionListener(EntryActionListener listener) {
        this.listener = listener;
    }

    /**
     * The base class slides the whole entry area up when expansion moves down the list to this
     * item.
     */
    @Override
    public View getExpandChildView(View parentView, int position) {
        return parentView.findViewById(R.id.viewItem);
    }

    /**
     * The option panel is the part that expandItem shows and collapseItem hides.
     */
    @Override
    public View getCollapseChildView(View parentView, int position) {
        return parentView.findViewById(R.id.viewOption);
    }

    public interface EntryActionListener {
        void onEntryAction(int index, int action);
    }
}
