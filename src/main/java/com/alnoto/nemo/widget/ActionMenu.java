/*
 * Keeps an ordered list of menu items and sorts the visible ones into action, overflow and
 * with-text lists for a custom bar. Items are created through the add overloads and inserted by
 * their order value. Each item holds a back reference to this menu, so its setters can call
 * notifyChanged or setExclusiveChecked. A dirty flag is raised by inserts, removals, clears and
 * the item setters that call notifyChanged, and the three list getters then rebuild lazily through
 * refreshItems on their next call. Many Menu operations, such as groups and submenus, throw
 * UnsupportedOperationException.
 */
package com.alnoto.nemo.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

public class ActionMenu implements Menu {

	/**
	 * Registered through setCallback; onChanged runs synchronously inside notifyChanged, on the
	 * thread that changed the item.
	 */
	public interface MenuCallback {
		public void onChanged();
	}
	
	private Context context;
	private Resources resources;
	private MenuCallback listener;
	
	/**
	 * All items in ascending order, with equal orders kept in insertion order; this is the master
	 * list that the derived lists below are built from.
	 */
	private ArrayList<MenuItemImpl> items;
    /**
     * Reused buffer filled by computeVisibleItems; the same instance is returned each time, so
     * callers see it change on the next rebuild.
     */
    private ArrayList<MenuItemImpl> visibleItems;
    
    /**
     * Derived lists rebuilt by refreshItems: the visible items marked as action items, the
     * remaining visible items, and the action items that also show text. They are only current
     * after a refresh.
     */
    private ArrayList<MenuItemImpl> actionItems;
    private ArrayList<MenuItemImpl> overflowItems;
    private ArrayList<MenuItemImpl> withTextItems;
    /**
     * True when items or their flags may have changed since the last refresh; it starts true so
     * the first getter builds the lists.
     */
    private boolean dirty;
	
    public ActionMenu(Context context) {
    	this.context = context;
    	this.resources = context.getResources();
    	items = new ArrayList<MenuItemImpl>();
    	visibleItems = new ArrayList<MenuItemImpl>();
    	actionItems = new ArrayList<MenuItemImpl>();
    	overflowItems = new ArrayList<MenuItemImpl>();
    	withTextItems = new ArrayList<MenuItemImpl>();
    	dirty = true;
    }
    
	public void setCallback(MenuCallback listener){
		this.listener = listener;
	}
	
    public Context getContext() {
        return context;
    }
    
    public Resources getResources() {
        return resources;
    }
    
	@Override
	public MenuItem add(CharSequence title) {
		// Items added without an id all get id 0 and order 0, so findItem and removeItem with id 0
		// reach only the first of them.
		return createItem(0,0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return createItem(0,0, resources.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        // The group id is ignored; MenuItemImpl reports group 0 for every item.
        return createItem(itemId, order, title);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return createItem(itemId, order, resources.getString(titleRes));
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order,
			CharSequence title) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order,
			ComponentName caller, Intent[] specifics, Intent intent, int flags,
			MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	private MenuItem createItem(int itemId, int order, CharSequence title) {
		MenuItemImpl item = new MenuItemImpl(this, itemId, order, title);
		final ArrayList<MenuItemImpl> items = this.items;
		// Inserting at the slot for this order keeps the list sorted without a full sort, and the
		// dirty flag forces the derived lists to rebuild.
		items.add(findInsertIndex(items, order), item);
		dirty = true;
		return item;
	}

    /**
     * Scans from the end for the last item whose order is not greater than order and returns the
     * slot after it, so equal orders keep insertion order. Example: with orders [0, 2, 5], order 2
     * gives index 2, placing the new item between the old 2 and the 5; order -1 reaches the start
     * and returns 0.
     */
    private static int findInsertIndex(ArrayList<? extends MenuItem> viewItems, int order) {
        for (int i = viewItems.size()-1; i >= 0; i--) {
            MenuItem item = viewItems.get(i);
            if (item.getOrder() <= order) {
                return i + 1;
            }
        }
        return 0;
    }
    
    /**
     * Linear search returning the index of the first item with this id, or -1 when none match.
     */
    public int findItemIndex(int id) {
        final int size = size();
        for (int i = 0; i < size; i++) {
        	MenuItemImpl item = items.get(i);
            if (item.getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

	@Override
	public void removeItem(int id) {
        removeItemAt(findItemIndex(id));
	}

	 private void removeItemAt(int index) {
        // This absorbs the -1 from findItemIndex, so removing an unknown id does nothing and
        // leaves the dirty flag as it was.
        if (index < 0 || index >= items.size()) return;
        items.remove(index);
        dirty = true;
        return;
    }
	
	@Override
	public void removeGroup(int groupId) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public void clear() {
		items.clear();
		dirty = true;
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable,
			boolean exclusive) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public boolean hasVisibleItems() {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public MenuItem findItem(int id) {
		// Returns the first match in order sequence, or null; any later items with the same id are
		// not reachable here.
		final int size = size();
		for(int i=0;i<size;i++){
			MenuItemImpl item = items.get(i);
			if(item.getItemId()==id){
				return item;
			}
		}
		return null;
	}

	@Override
	public int size() {
		return items.size();
	}

	public MenuItem getItem(int index) {
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException from ArrayList.get.
		return items.get(index);
	}

    public int getItemCount() {
        return items.size();
    }
    
	@Override
	public void close() {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	public boolean performItemAction(MenuItem item, int flags) {
		// The cast means an item not created by this menu raises ClassCastException; false is
		// returned for a null or disabled item, and also when invokeClick finds no listener or no
		// action view.
		MenuItemImpl itemImpl = (MenuItemImpl) item;
		if (itemImpl == null || !itemImpl.isEnabled()) return false;

		boolean invoked = itemImpl.invokeClick();

		return invoked;
	}
	
	@Override
	public boolean performIdentifierAction(int id, int flags) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
        throw new UnsupportedOperationException("This operation is not supported for EveMenu");
	}

    /**
     * Rebuilds visibleItems from items in order, skipping hidden ones. It sets dirty, so calling
     * it directly forces the next getter to rebuild; refreshItems clears the flag after using it.
     */
    public ArrayList<MenuItemImpl> computeVisibleItems() {
        visibleItems.clear();
        final int itemsSize = items.size();
        for (int i = 0; i < itemsSize; i++) {
        	MenuItemImpl item = items.get(i);
            if (item.isVisible()) visibleItems.add(item);
        }
        dirty = true;
        return visibleItems;
    }
    
	public void refreshItems() {
        // Returns early when nothing has changed. Otherwise each visible item lands in exactly one
        // of actionItems or overflowItems, and action items with the text bit are also added to
        // withTextItems; all three keep the items' order.
        if (!dirty) return;

		actionItems.clear();
        overflowItems.clear();
        withTextItems.clear();
        final ArrayList<MenuItemImpl> visibleItems = computeVisibleItems();
        final int itemCount = visibleItems.size();
		for (int i = 0; i < itemCount; i++) {
			MenuItemImpl item = visibleItems.get(i);
			if (item.isActionItem()) {
				actionItems.add(item);
				if(item.isWithText()){
					withTextItems.add(item);
				}
			} else {
				overflowItems.add(item);
			}
		}
		// This must come after computeVisibleItems, because that call raises the flag again.
		dirty = false;
	}
	
	public ArrayList<MenuItemImpl> getActionItems() {
		// Each getter refreshes first and then returns the live internal list, so its contents
		// change on later refreshes.
		refreshItems();
		return actionItems;
	}
	
	public ArrayList<MenuItemImpl> getOverflowItems(){
		refreshItems();
		return overflowItems;
	}
	
	public ArrayList<MenuItemImpl> getWithTextItems(){
		refreshItems();
		return withTextItems;
	}
	/**
     * Called when an item changes; the callback is notified only when
     * {@code cleared} is true, which is passed for visibility changes.
     */
	void notifyChanged(boolean cleared) {
		dirty = true;
		if(cleared && listener!=null){
			listener.onChanged();
		}
	}
	
    /**
     * Checks item and unchecks every other exclusive item in its group. Because MenuItemImpl
     * reports group 0 for all items, this covers every exclusive item in the menu; items that are
     * not exclusive keep their state.
     */
    void setExclusiveChecked(MenuItemImpl item) {
        final int groupId = item.getGroupId();

        final int N = items.size();
        for (int i = 0; i < N; i++) {
        	MenuItemImpl curItem = items.get(i);
            if (curItem.getGroupId() != groupId) {
                continue;
            }
            
            if (!curItem.isExclusive()) {
                continue;
            }

            // setCheckedInternal notifies the menu only for items whose checked bit actually
            // flips.
            curItem.setCheckedInternal(curItem == item);
        }
    }
}
