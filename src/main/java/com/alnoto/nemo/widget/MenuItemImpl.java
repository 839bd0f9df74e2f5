/*
 * Holds one entry of ActionMenu: its id, order, title, icon, a click listener with the view passed
 * to it, and a bit set of checkable, checked, exclusive, hidden, enabled and action states.
 * Setters that change state call back into the owning menu's notifyChanged so that its derived
 * lists rebuild. setChecked on an exclusive item goes through the menu so that the other exclusive
 * items are unchecked. Many MenuItem features, such as shortcuts, intents, submenus and action
 * providers, are accepted and ignored, or answered with null or false.
 */
package com.alnoto.nemo.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem {
	
	/**
	 * Fixed at creation; ActionMenu sorts and finds items by these two values.
	 */
	private final int itemId;
	private final int order;
	private CharSequence title;
	private CharSequence titleCondensed;
    private Drawable icon;
    /**
     * Only one of icon and iconResId is in use at a time; each setIcon overload clears the other.
     */
    private int iconResId = 0;
    private ActionMenu menu;

    /**
     * Bits of flags; each setter changes only its own bit with a mask-and-or.
     */
    private static final int FLAG_CHECKABLE = 0x0001;
    private static final int FLAG_CHECKED = 0x0002;
    private static final int FLAG_EXCLUSIVE = 0x0004;
    private static final int FLAG_HIDDEN = 0x0008;
    private static final int FLAG_ENABLED = 0x0010;
    private static final int FLAG_ACTION = 0X0020;
    
    private View.OnClickListener clickListener;
    
    private View actionView;
    
    /**
     * New items start enabled and exclusive, so by default checking one item unchecks the others
     * through ActionMenu.setExclusiveChecked.
     */
    private int flags = FLAG_ENABLED|FLAG_EXCLUSIVE;
    /**
     * Raw value given to setShowAsAction; isWithText reads bit 8 from it.
     */
    private int showAsAction = 0;

	public MenuItemImpl(ActionMenu menu, int itemId, int order, CharSequence title) {
		this.menu = menu;
		this.itemId = itemId;
		this.order = order;
		this.title = title;
	}

	@Override
	public int getItemId() {
		return itemId;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public int getGroupId() {
		return 0;
	}

	@Override
	public char getAlphabeticShortcut() {
		return 0;
	}

	@Override
	public char getNumericShortcut() {
		return 0;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int titleRes) {
		return setTitle(menu.getContext().getString(titleRes));
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		this.titleCondensed = title;
		return this;
	}

	@Override
	public CharSequence getTitleCondensed() {
	    // Falls back to the full title when no condensed title is set.
	    return titleCondensed == null ? title : titleCondensed;
	}

    public MenuItem setIcon(Drawable icon) {
        iconResId = 0;
        this.icon = icon;
        
        return this;
    }
    @Override
    public MenuItem setIcon(int iconRes) {
        icon = null;
        iconResId = iconRes;
        
        return this;
    }

    @Override
    public Drawable getIcon() {
        if (icon != null) {
            return icon;
        } else if (iconResId != 0) {
            // Loads the drawable from resources on each call rather than keeping it.
            return menu.getResources().getDrawable(iconResId);
        }
        
        return null;
    }

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		return this;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
        final int oldFlags = flags;
        // Example: flags 0x0014 with checkable true become 0x0015, and the menu is notified only
        // because the value changed.
        flags = (flags & ~FLAG_CHECKABLE) | (checkable ? FLAG_CHECKABLE : 0);
        if (oldFlags != flags) {
        	menu.notifyChanged(false);
        }

        return this;
	}
	
    public void setExclusive(boolean isExclusive) {
        // Unlike the other flag setters, this one does not notify the menu.
        flags = (flags & ~FLAG_EXCLUSIVE) | (isExclusive ? FLAG_EXCLUSIVE : 0);
    }

    public boolean isExclusive() {
        return (flags & FLAG_EXCLUSIVE) != 0;
    }
    
	@Override
	public boolean isCheckable() {
		return (flags & FLAG_CHECKABLE) == FLAG_CHECKABLE;
	}

    @Override
	public boolean isChecked() {	
		return (flags & FLAG_CHECKED)==FLAG_CHECKED;
	}

    @Override
    public MenuItem setChecked (boolean checked) {
        if ((flags & FLAG_EXCLUSIVE) != 0 && checked) {
            // Call the method on the Menu since it knows about the others in this
            // exclusive checkable group
        	menu.setExclusiveChecked(this);
        } else {
            setCheckedInternal(checked);
        }

        return this;
    }

    void setCheckedInternal(boolean checked) {
        final int oldFlags = flags;
        flags = (flags & ~FLAG_CHECKED) | (checked ? FLAG_CHECKED : 0);
        if (oldFlags != flags) {
        	menu.notifyChanged(false);
        }
    }
	
	@Override
	public MenuItem setEnabled(boolean enabled) {
        if (enabled) {
			flags |= FLAG_ENABLED;
		} else {
			flags &= ~FLAG_ENABLED;
		}
		// Notifies the menu even when the bit was already in the requested state.
		menu.notifyChanged(false);
		return this;
	}

	@Override
	public boolean isEnabled() {
		return (flags & FLAG_ENABLED) != 0;
	}
	
    public void setClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }
    
    public void setActionViewInternal(View actionView) {
        this.actionView = actionView;
    }
    
	@Override
	public boolean hasSubMenu() {
		return false;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
		showAsAction = actionEnum;
		// Only -1 clears the action flag; any other value, 0 included, makes the item an action
		// item. The menu is not notified here, so the change appears only after something else
		// marks it dirty.
		if(actionEnum==-1){
		    flags &= ~(FLAG_ACTION);
		} else {
	        flags |= FLAG_ACTION;
		}
	}
	
	public boolean isActionItem(){
	    return (flags & FLAG_ACTION) == FLAG_ACTION;
	}

	public boolean isWithText(){
	    // Bit 8 is the value of MenuItem.SHOW_AS_ACTION_WITH_TEXT in the platform constants.
	    return (showAsAction&8)!=0;
	}

    @Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public MenuItem setActionView(View view) {
		return this;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return this;
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return this;
	}

	@Override
	public boolean expandActionView() {
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return this;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(
			OnMenuItemClickListener menuItemClickListener) {
		return this;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		return this;
	}

	@Override
	public Intent getIntent() {
		return null;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}
	
	public boolean invokeClick(){
        // The click fires only when both a listener and an action view have been set; the view
        // from setActionViewInternal is passed to onClick, and the result tells performItemAction
        // whether anything ran.
        if(clickListener != null && actionView != null){
            clickListener.onClick(actionView);
            return true;
        }
        return false;
	}
	
    public boolean isVisible() {
    	return (flags & FLAG_HIDDEN) == 0;
    }

    /**
     * Takes the visible state, stores it inverted as FLAG_HIDDEN, and returns whether the flag
     * changed, so setVisible can skip redundant notifications.
     */
    boolean setHiddenInternal(boolean shown) {
    	final int oldFlags = flags;
    	flags = (flags & ~FLAG_HIDDEN) | (shown ? 0 : FLAG_HIDDEN);
    	return oldFlags != flags;
    }

    @Override
    public MenuItem setVisible(boolean shown) {
        if (setHiddenInternal(shown)) {
        	// Passing true makes the menu also call its MenuCallback, which the other setters do
        	// not trigger.
        	menu.notifyChanged(true);
        }
        
        return this;
    }
}
