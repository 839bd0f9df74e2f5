package com.alnoto.nemo.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * The overflow popup of an ActionMenu: lists the menu's items shown "with text" (those whose
 * buttons the action bar hides) under the anchor; a tap performs the item.
 */
public class PopupMenuHelper implements PopupWindow.OnDismissListener, AdapterView.OnItemClickListener {

    private final Context context;
    private final ActionMenu menu;
    private final View anchor;
    private ListPopupWindow popup;
    private ArrayList<MenuItemImpl> items;

    public PopupMenuHelper(Context context, ActionMenu menu, View anchor) {
        this.context = context;
        this.menu = menu;
        this.anchor = anchor;
    }

    public boolean show() {
        items = new ArrayList<MenuItemImpl>();
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        for (MenuItemImpl item : menu.getWithTextItems()) {
            if (item.isVisible()) {
                items.add(item);
                titles.add(item.getTitle());
            }
        }
        if (items.isEmpty() || anchor == null || anchor.getWindowToken() == null) {
            return false;
        }
        popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, titles));
        popup.setAnchorView(anchor);
        popup.setModal(true);
        popup.setOnItemClickListener(this);
        popup.setOnDismissListener(this);
        popup.show();
        return true;
    }

    public void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    @Override
    public void onDismiss() {
        popup = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItemImpl item = items.get(position);
        dismiss();
        menu.performItemAction(item, 0);
    }
}
