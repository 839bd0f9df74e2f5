/*
 * Base adapter that keeps the full item list in items and the rows actually shown in visibleItems;
 * the search filter replaces visibleItems with lower-case substring matches. After each change to
 * visibleItems, buildSections groups rows by the first letter of each item's toString for the
 * SectionIndexer methods. Selected and checked states are sets of item ids, not positions, and are
 * reported to a SelectionListener either at once or debounced by 200 ms on a Handler. It also
 * handles single-item expansion: expandItem and collapseItem toggle a child view of an on-screen
 * row, then run slide and fade animations after the next layout, so attachListView must be called
 * first.
 */
package com.alnoto.nemo.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.alnoto.nemo.R;
import com.alnoto.nemo.widget.ActionModeBase;
import com.alnoto.nemo.widget.EveListItem;
import com.alnoto.nemo.widget.ExpandController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base adapter that provides support for section indexes, contact filtering, and item selection.
 *
 * @param <T>
 *            type of items handled by this adapter.
 */
public abstract class SectionedListAdapter<T> extends BaseAdapter implements Filterable, SectionIndexer,
        ActionModeBase.ActionModeListener, ExpandController {
    /**
     * Only stored and returned here; setSelectedId narrows its long argument to int.
     */
    private int selectedPosition = -1;
    /**
     * onItemSelectedWithCount receives a null item from the batched and debounced notifications,
     * where only the count is meaningful.
     */
    public interface SelectionListener {
        void onItemSelectedWithCount(EveListItem item, boolean checked, int selectCount);

        void onItemSelected(EveListItem item, boolean checked);
    }

    /**
     * Contacts filter
     */
    private class SearchFilter extends Filter {

        /**
         * Runs on the Filter's worker thread. A non-empty constraint keeps items whose lower-cased
         * toString contains it, and when header items exist, each match pulls in its header first.
         * Example: items [A, Adam, Alice, Bob] with A excluded and constraint "a". A matches and
         * addExcludedMatches adds it, the contains check keeps it from being added twice, and Adam
         * and Alice follow, giving [A, Adam, Alice].
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Return all if filter is empty
            if (constraint == null || constraint.length() == 0) {
                // A copy rather than items itself, so after an empty constraint visibleItems and
                // items are different lists.
                ArrayList<T> list = new ArrayList<T>(items);
                results.values = list;
                results.count = list.size();
            } else {
                final String filterString = constraint.toString().toLowerCase();
                final ArrayList<T> allItems = items;
                final int itemCount = allItems.size();

                // Check if any contacts match string
                final ArrayList<T> filteredList = new ArrayList<T>(itemCount);
                T item;
                String entry;
                for (int i = 0; i < itemCount; i++) {
                    item = allItems.get(i);
                    entry = item.toString().toLowerCase();
                    if (entry.startsWith(filterString) || entry.contains(filterString)) {
                        if (excludedItems != null) {
                            addExcludedMatches(filteredList, item);
                        }
                        // Skips an item already in the list, which happens when the item is itself
                        // a header that the call above added.
                        if (excludedItems != null && filteredList.contains(item)) {
                            continue;
                        }
                        filteredList.add(item);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }

        /**
         * Finds the first excluded item whose toString starts with the same character as
         * contactItem, compared case-sensitively, and appends it unless it is already present. An
         * empty name on either side never matches.
         */
        public void addExcludedMatches(ArrayList<T> filteredList, T contactItem) {
            if (contactItem.toString() == null || contactItem.toString().length() == 0) {
                return;
            }
            String contactName = contactItem.toString();
            char firstChar = contactName.charAt(0);
            T match = null;
            boolean found = false;
            for (int i = 0; i < excludedItems.size(); i++) {
                match = excludedItems.get(i);
                if (match.toString() != null && match.toString().length() != 0
                        && match.toString().charAt(0) == firstChar) {
                    found = true;
                    break;
                }
            }
            // match alone is not enough, because after a loop with no hit it holds the last
            // excluded item; found decides.
            if (match == null || !found) {
                return;
            }
            if (!filteredList.contains(match)) {
                filteredList.add(match);
            }
        }

        /**
         * Runs on the UI thread. It installs the result as visibleItems and rebuilds sections
         * before notifying, so section lookups agree with the new rows. An empty result
         * invalidates the list instead of refreshing it.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            visibleItems = (List<T>) results.values;
            buildSections();
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    protected Context context;
    /**
     * Full, unfiltered list; setItems and the constructor make visibleItems this same list until a
     * filter publishes a new one.
     */
    protected ArrayList<T> items;
    /**
     * Header items: drawn as titles, disabled in isEnabled and pulled into filter results. Null
     * means there are none.
     */
    protected ArrayList<T> excludedItems = null;
    private List<T> visibleItems;
    private SearchFilter searchFilter;
    protected SelectionListener selectionListener;
    protected LayoutInflater inflater;
    /**
     * Bound to the thread that creates the adapter, so posted runnables run on that thread.
     */
    protected Handler handler = new Handler();
    private boolean selectable = true;
    private boolean animationEnabled = true;
    private static final String SECTION_SEPARATOR = " ";
    /**
     * Set by expandItem or collapseItem; layoutListener runs it once on the next global layout,
     * then clears it.
     */
    private Runnable pendingLayoutAction;
    /**
     * Posted with a 200 ms delay after any pending copy is removed, so a burst of selection
     * changes yields one callback with the final count.
     */
    private Runnable notifySelectionRunnable = new Runnable() {
        @Override
        public void run() {
            selectionListener.onItemSelectedWithCount(null, true, selectedIds.size());
        }
    };
    /**
     * Debounces setCheckedId the same way and, like notifySelectionRunnable, reports the size of
     * selectedIds.
     */
    private Runnable notifyCheckedRunnable = new Runnable() {
        @Override
        public void run() {
            selectionListener.onItemSelectedWithCount(null, true, selectedIds.size());
        }
    };
    /**
     * Keyed by EveListItem ids or ids from callers, not positions, so filtering leaves these sets
     * untouched; setItems clears selectedIds.
     */
    protected final HashSet<Long> selectedIds = new HashSet<Long>();
    protected final HashSet<Long> checkedIds = new HashSet<Long>();

    /**
     * While true, the section getters answer null or -1, and the arrays keep whatever the last
     * non-empty build left.
     */
    private boolean sectionsEmpty = true;
    private String[] sections;
    private Integer[] sectionPositions;
    /**
     * Number of visible items at the last build, used as the upper bound in getSectionForPosition.
     */
    private int sectionCount;

    /**
     * -1 means no item is expanded.
     */
    protected int expandedIndex = -1;
    /**
     * True while an action mode runs, between onStart and onFinish.
     */
    protected boolean expanded;
    protected ActionModeBase expandable;
    protected ListView listView;

    /**
     * Delegates with no SelectionListener.
     */
    public SectionedListAdapter(Context context, ArrayList<T> items) {
        this(context, null, items);
    }

    /**
     * Initialize new instance using the given list of items.
     */
    public SectionedListAdapter(Context context, SelectionListener selectionListener, ArrayList<T> items) {
        super();
        this.selectionListener = selectionListener;
        this.items = new ArrayList<T>();
        visibleItems = this.items;
        inflater = LayoutInflater.from(context);
        this.context = context;
        // With null items, the adapter keeps an empty list of its own and sectionsEmpty stays
        // true.
        if (items == null) {
            return;
        }
        this.items = items;
        visibleItems = items;
        buildSections();
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public T getItem(int position) {
        // A position past the visible list gives null instead of an exception.
        if (position < visibleItems.size()) {
            return visibleItems.get(position);
        }
        return null;
    }

    public void setSelectedId(long id) {
        selectedPosition = (int) id;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int indexOfItem(T item) {
        return visibleItems.indexOf(item);
    }

    /**
     * getItemId returns the position, so the result is simply 0 to getCount() - 1 in order.
     */
    public long[] getItemIds() {
        long[] itemIds = new long[getCount()];
        for (int i = 0; i < getCount(); i++) {
            itemIds[i] = getItemId(i);
        }
        return itemIds;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // If not selectable, all entries are disabled
        if (!selectable) {
            return false;
        }

        // If excluded items are specified, check if item is excluded
        if (excludedItems != null) {
            // Header items are not clickable.
            T item = getItem(position);
            if (excludedItems.contains(item)) {
                return false;
            }
        }
        return super.isEnabled(position);
    }

    /**
     * Enables or disables list item selection.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * A null argument keeps the current lists but still rebuilds sections and refreshes. A new
     * list also drops any filter result and clears selectedIds, though not checkedIds. It then
     * schedules a debounced count callback, which reports 0 unless ids are selected again within
     * the delay.
     */
    public void setItems(ArrayList<T> items) {
        if (items != null) {
            this.items = items;
            visibleItems = items;
            selectedIds.clear();
            if (selectionListener != null) {
                handler.removeCallbacks(notifySelectionRunnable);
                handler.postDelayed(notifySelectionRunnable, 200);
            }
        }
        buildSections();
        notifyDataSetChanged();
    }

    /**
     * Sets a selection listener for detecting selected state changes.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Marks an item as checked or unchecked.
     */
    public void setItemChecked(EveListItem item, boolean checked) {
        // Reports to the listener at once and does not refresh rows, unlike setCheckedId.
        if (checked) {
            checkedIds.add(item.getItemId());
        } else {
            checkedIds.remove(item.getItemId());
        }
        if (selectionListener != null) {
            selectionListener.onItemSelected(item, checked);
        }
    }

    public void setCheckedId(long id, boolean checked) {
        if (checked) {
            checkedIds.add(id);
        } else {
            checkedIds.remove(id);
        }
        // Rows refresh at once, while the listener callback waits out the 200 ms debounce.
        notifyDataSetChanged();
        if (selectionListener != null) {
            handler.removeCallbacks(notifyCheckedRunnable);
            handler.postDelayed(notifyCheckedRunnable, 200);
        }
    }

    public boolean isCheckedId(long id) {
        return checkedIds.contains(id);
    }

    /**
     * Toggles the selected state of an item.
     */
    public void toggleItem(EveListItem item) {
        // State is looked up by item id, so two items with the same id share one selected state.
        setItemSelected(item, !isItemSelected(item));
    }

    /**
     * Marks an item as selected/unselected.
     */
    public void setItemSelected(EveListItem item, boolean selected) {
        // Unlike setSelectedIdState, the listener is called immediately and receives the item
        // itself.
        if (selected) {
            selectedIds.add(item.getItemId());
        } else {
            selectedIds.remove(item.getItemId());
        }
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onItemSelectedWithCount(item, selected, selectedIds.size());
        }
    }

    public void setSelectedIdState(long id, boolean selectable) {
        if (selectable) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
        notifyDataSetChanged();
        if (selectionListener != null) {
            handler.removeCallbacks(notifySelectionRunnable);
            handler.postDelayed(notifySelectionRunnable, 200);
        }
    }

    public boolean isItemSelected(EveListItem item) {
        return isSelectedId(item.getItemId());
    }

    public boolean isSelectedId(long id) {
        return selectedIds.contains(id);
    }

    /**
     * Returns the live set, which clearSelected empties in place.
     */
    public HashSet<Long> getSelectedIds() {
        return selectedIds;
    }

    public void notifySelectionChanged(boolean selected) {
        if (selectionListener != null) {
            selectionListener.onItemSelectedWithCount(null, selected, selectedIds.size());
        }
    }

    /**
     * Adds every selected id to checkedIds without refreshing rows or notifying the listener.
     */
    public void checkAllSelected() {
        for (long id : selectedIds) {
            if (!checkedIds.contains(id)) {
                checkedIds.add(id);
            }
        }
    }

    /**
     * Clears the selected ids.
     */
    public void clearSelected() {
        Set<Long> ids = getSelectedIds();
        // Rows refresh only when something was selected.
        if (ids.size() > 0) {
            ids.clear();
            notifyDataSetChanged();
        }
    }

    /* ActionModeListener methods */
    @Override
    public void onStart(ActionModeBase actionMode) {
        // Rebinding with expanded set to true lets subclasses hide expansion content while the
        // action mode runs.
        expanded = true;
        expandable = actionMode;
        notifyDataSetChanged();
    }

    @Override
    public void onFinish(ActionModeBase actionMode) {
        expanded = false;
        // expandable is cleared only when it is the mode that finished, but selections are cleared
        // for any finishing mode.
        if (expandable == actionMode) {
            expandable = null;
        }
        clearSelected();
        notifyDataSetChanged();
    }

    // Section indexer methods
    @Override
    public Object[] getSections() {
        if (sectionsEmpty) {
            return null;
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        if (sectionsEmpty || section < 0 || section >= sections.length) {
            return -1;
        }
        return sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionsEmpty || position < 0 || position >= sectionCount) {
            return -1;
        }
        // sectionPositions is ascending, so a miss returns -(insertion point) - 1, and -pos - 2
        // turns that into the section starting before position. Example: positions [0, 3, 7] and
        // position 5 give -3, then 1, the section that starts at 3.
        int pos = Arrays.binarySearch(sectionPositions, Integer.valueOf(position));
        if (pos < 0) {
            pos = -pos - 2;
        }
        return pos;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused afterwards.
        if (searchFilter == null) {
            searchFilter = new SearchFilter();
        }
        return searchFilter;
    }

    /**
     * Compiles the sections.
     */
    protected void buildSections() {
        // The old arrays stay in place; only the flag changes.
        if (visibleItems == null || visibleItems.size() <= 0) {
            sectionsEmpty = true;
            return;
        }

        ArrayList<String> sectionList = new ArrayList<String>();
        ArrayList<Integer> posList = new ArrayList<Integer>();
        sectionCount = visibleItems.size();
        String sect;
        String lastKey = null;
        // A letter A to Z opens a section whenever it differs from the previous key, and any other
        // character opens a "#" section only when the previous key was not "#". So a letter that
        // reappears after other rows opens a second section with the same label. Example: [1abc,
        // Adam, Alice, Bob] gives sections [#, A, B] at positions [0, 1, 3].
        for (int i = 0; i < sectionCount; i++) {
            String name = visibleItems.get(i).toString();

            // If entry is empty, set section as empty space
            if (TextUtils.isEmpty(name.trim())) {
                name = SECTION_SEPARATOR;
            } else {
                name = name.trim();
            }
            // A blank name becomes a space, which sorts before "A" and so lands in "#".
            sect = name.substring(0, 1).toUpperCase();

            // Is this the first entry in a new section?
            if (i == 0) {
                // The first row always opens a section at position 0, with a non-letter labelled
                // "#".
                if (sect.compareToIgnoreCase("A") < 0 || sect.compareToIgnoreCase("Z") > 0) {
                    sect = "#";
                }
                sectionList.add(sect);
                posList.add(0);
                lastKey = sect;
            } else if (sect.compareToIgnoreCase("A") >= 0 && sect.compareToIgnoreCase("Z") <= 0
                    && !sect.equalsIgnoreCase(lastKey)) {
                sectionList.add(sect);
                posList.add(i);
                lastKey = sect;
            } else if ((sect.compareToIgnoreCase("Z") > 0 || sect.compareToIgnoreCase("A") < 0)
                    && !"#".equalsIgnoreCase(lastKey)) {
                sectionList.add("#");
                posList.add(i);
                lastKey = "#";
            }
        }

        sections = new String[sectionList.size()];
        sectionList.toArray(sections);

        sectionPositions = new Integer[posList.size()];
        posList.toArray(sectionPositions);

        sectionsEmpty = false;
    }

    /**
     * Returns the start positions of all sections.
     */
    public Integer[] getSectionPositions() {
        // Returns the array from the last non-empty build even while sectionsEmpty is true, and
        // null before any build.
        return sectionPositions;
    }

    public void setExcludedItems(ArrayList<T> excludedItems) {
        this.excludedItems = excludedItems;
    }

    /**
     * Attaches the given ListView to this adapter. The ListView is utilized for animations.
     *
     * @param listView
     *            ListView in which the current adapter is set to.
     */
	@Override
    public void attachListView(ListView listView) {
        // Must be called before expandItem or collapseItem, which read the list's visible
        // positions and children.
        this.listView = listView;
        this.listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs after the layout that follows a visibility change, so the animations see rows
            // in their new places.
            if (pendingLayoutAction != null) {
                pendingLayoutAction.run();
                pendingLayoutAction = null;
            }
        }
    };

    /**
     * Override to supply the child view that slides in when an item above it is expanded.
     *
     * @param parentView
     *            view within adapter which expands.
     * @param position
     *            position of the item within adapter.
     */
    @Override
    public View getExpandChildView(View parentView, int position) {
        return null;
    }

    /**
     * Override to supply the child view within parentView that is shown when the item expands
     * and hidden when it collapses.
     *
     * @param parentView
     *            view within adapter which collapses.
     * @param position
     *            position of the item within adapter.
     */
    @Override
    public View getCollapseChildView(View parentView, int position) {
        return null;
    }

    /**
     * Override to prevent some items from expanding.
     *
     * @param position
     *            position of the item within adapter.
     */
    @Override
    public boolean canExpand(int position) {
        return true;
    }

    /**
     * Returns true by default, and should not be overridden.
     */
    @Override
    public final boolean supportsExpand() {
        return true;
    }

    /**
     * Resets the expanded state of the adapter.
     */
    @Override
    public void resetExpanded() {
        // Clears only the index; a view already showing a panel keeps it until it is rebound.
        expandedIndex = -1;
    }

    /**
     * start and end are child indexes in listView, both inclusive. Indexes with no child are
     * skipped, so callers may pass an end past the last row.
     */
    private void animateRows(int start, int end, int animId) {
        for (int i = start; i <= end; i++) {
            View row = listView.getChildAt(i);
            if (row != null) {
                Animation animation = AnimationUtils.loadAnimation(context, animId);
                row.setAnimation(animation);
                animation.start();
            }
        }
    }

    /**
     * If the expanded row is the last visible one, scrolls by how far its bottom lies below the
     * list, over 200 ms. Example: a child with top 900 and height 300 in a list 1000 high gives an
     * offset of 200.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (listView != null) {
                int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                int last = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
                if (last == expandedIndex) {
                    int lastView = last - first;
                    View child = listView.getChildAt(lastView);
                    int offset = (child.getTop() + child.getMeasuredHeight()) - listView.getMeasuredHeight();
                    if (offset > 0) {
                        listView.smoothScrollBy(offset, 200);
                    }
                }
            }
        }
    };

    /**
     * The end of the panel's fade-in triggers the scroll check.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            scrollRunnable.run();
        }
    };

    /**
     * Expands an item at a specific position. If animations are enabled, this will also trigger related animations.
     *
     * @param position
     *            position that user wants to be expanded.
     */
    @Override
    public void expandItem(final int position) {
        // Nothing to do if this item is already expanded
        if (position == expandedIndex) {
            return;
        }

        // When canExpand is false, only the index changes and no view is shown.
        if (canExpand(position)) {
            // Adapter positions of the first and last visible rows with header views subtracted,
            // so position - first is a child index.
            final int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
            final int last = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();

            int childIndex = position - first;
            View parentView = listView.getChildAt(childIndex);
            final View expandView = getCollapseChildView(parentView, position);

            final int previous = expandedIndex;
            // The index is updated before the null check below, so it holds even when no panel is
            // found.
            expandedIndex = position;

            if (expandView == null) {
                new Throwable("expandView == null!").printStackTrace();
                return;
            }

            expandView.setVisibility(View.VISIBLE);
            // The previous panel is hidden only when its row is on screen; an off-screen row is
            // left to getView when it is rebound.
            if (previous != -1 && previous >= first && previous <= last) {
                parentView = listView.getChildAt(previous - first);
                View view = getCollapseChildView(parentView, previous);
                view.setVisibility(View.GONE);
            }

            if (isAnimationEnabled()) {
                // The animations wait for the layout pass that the visibility changes trigger.
                pendingLayoutAction = new Runnable() {
                    @Override
                    public void run() {
                        int last = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
                        // First expansion: rows below slide down, and the panel fades in after 300
                        // ms, with its end running the scroll check.
                        if (previous == -1) {
                            animateRows(position - first + 1, last + 1, R.anim.slide_in_down);
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                            expandView.setAnimation(animation);
                            animation.setStartOffset(300);
                            animation.setAnimationListener(animationListener);
                            animation.start();
                        } else {
                            // Moving down with the old item above the screen: rows below slide
                            // down. With the old item on screen: rows between the two slide up,
                            // and so does the new item's getExpandChildView view.
                            if (position > previous) {
                                if (previous < first) {
                                    animateRows(position - first + 1, last + 1, R.anim.slide_in_down);
                                } else {
                                    animateRows(previous - first + 1, position - first - 1, R.anim.slide_in_up);
                                    View expandedChild = listView.getChildAt(position - first);
                                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up);
                                    View expand = getExpandChildView(expandedChild, position);
                                    animation.initialize(expand.getMeasuredWidth(), expand.getMeasuredHeight(), 0, 0);
                                    expand.setAnimation(animation);
                                    animation.start();
                                }
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                                expandView.setAnimation(animation);
                                animation.setStartOffset(300);
                                animation.setAnimationListener(animationListener);
                                animation.start();
                            } else {
                                // Moving up: rows from just below the new item through the old one
                                // slide down.
                                animateRows(position - first + 1, previous - first, R.anim.slide_in_down);
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                                expandView.setAnimation(animation);
                                animation.setStartOffset(300);
                                animation.setAnimationListener(animationListener);
                                animation.start();
                            }
                        }
                    }
                };
            } else {
                // Without animations, the scroll check is posted so it runs after the list has
                // handled the change.
                listView.post(scrollRunnable);
            }
        } else {
            expandedIndex = position;
        }
    }

    @Override
    public void collapseItem(final int position) {
        // Nothing is expanded, so there is nothing to hide.
        if (expandedIndex == -1) {
            return;
        }

        // position is the row to collapse. Even when canExpand is false or animations are off, the
        // index is still reset at the end.
        if (canExpand(position)) {
            final int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();

            int childIndex = position - first;
            View parentView = listView.getChildAt(childIndex);
            final View expandView = getCollapseChildView(parentView, position);

            if (expandView == null) {
                expandedIndex = -1;
                return;
            }

            expandView.setVisibility(View.GONE);

            if (isAnimationEnabled()) {

                pendingLayoutAction = new Runnable() {
                    @Override
                    public void run() {
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                        expandView.setAnimation(animation);
                        animation.start();

                        // getChildCount is one past the last child index, and animateRows skips
                        // that missing child.
                        int last = listView.getChildCount();
                        animateRows(position + 1 - first, last, R.anim.slide_in_up);
                    }
                };
            }
        }

        // Together with the two early returns, this leaves expandedIndex at -1 after every call.
        expandedIndex = -1;
    }

    @Override
    public int getExpandedIndex() {
        return expandedIndex;
    }

    @Override
    public boolean isAnimationEnabled() {
        // Below API level 11, animations are always off, whatever setAnimationEnabled set.
        if (Build.VERSION.SDK_INT < 11) {
            return false;
        }
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }
}
