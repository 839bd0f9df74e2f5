/*
 * Extends ListView with a custom fast scroller and a section index, which it attaches through
 * setFastScrollEnabled and setScrollIndex. It also has an optional "locator" thumb drawable that
 * can jump the list back to the adapter's selected row when that row is off screen. Scroll
 * callbacks are fanned out by dispatchScroll to both the FastScroller and the registered
 * OnScrollListener. Touch handling works in two steps: onInterceptTouchEvent marks the locator as
 * pressed on ACTION_DOWN, and onTouchEvent then finishes the press on UP or CANCEL. Anything else
 * goes on to ListView. A DataSetObserver registered on each adapter re-pushes the index to the
 * fast scroller whenever the data changes.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnoto.nemo.adapter.SectionedListAdapter;
import com.alnoto.nemo.util.Logger;

public class EveListView extends ListView
{
    /**
     * State sets given to thumbDrawable.setState; the negated attribute in the second set means
     * "not pressed" under Android's state-set convention.
     */
    private static int[] PRESSED_STATE_SET = { android.R.attr.state_pressed };
    private static int[] NOT_PRESSED_STATE_SET = { -android.R.attr.state_pressed };
    private FastScrollerIndex scrollIndex;
    
    private Drawable thumbDrawable;
    /**
     * Kept separately because ListView's own fast scroller is never enabled here;
     * isFastScrollEnabled reports this flag instead.
     */
    boolean fastScrollEnabled;
    boolean locatorEnabled;
    /**
     * Set by onInterceptTouchEvent when a DOWN lands on the locator, and cleared by onTouchEvent
     * when that press ends.
     */
    boolean locatorPressed;
    /**
     * Stays null until layoutThumb runs with a non-null thumbDrawable.
     */
    private Rect locatorBounds;
    private int lastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Holds the adapter only when it is a SectionedListAdapter; it supplies the selected position
     * that the locator uses.
     */
    private SectionedListAdapter<?> indexedAdapter;
    private FastScroller fastScroller;
    private OnScrollListener scrollListener;

    public EveListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EveListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
 
    /**
     * The current scroll position is reported to the listener and fast scroller at once, before
     * ListView registers the listener.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l)
    {
        scrollListener = l;
        dispatchScroll();
        super.setOnScrollListener(l);
    }

    /**
     * Both receivers get the same first-visible index, the child count as the visible count, and
     * the total item count.
     */
    void dispatchScroll()
    {
    	Logger.info("EveOnlineListView", "EveListView " +"mFastScroller = " +fastScroller +" mOnScrollListener = " +scrollListener);
        if (fastScroller != null)
        {
            fastScroller.onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
        }

        if (scrollListener != null)
        {
        	
            scrollListener.onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
        }
    }

    /**
     * The FastScroller is created lazily and only once while enabled. Disabling releases it and
     * drops the reference, so enabling again builds a new one. The index view's visibility follows
     * the flag.
     */
    @Override
    public void setFastScrollEnabled(boolean enabled)
    {
        fastScrollEnabled = enabled;
        if (enabled)
        {
            if (fastScroller == null)
            {
                fastScroller = new FastScroller(getContext(), this);
                fastScroller.setScrollIndex(scrollIndex);
            }
            if(scrollIndex!=null)
            {
                scrollIndex.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (fastScroller != null)
            {
                fastScroller.release();
                fastScroller = null;
            }
            if(scrollIndex!=null)
            {
                scrollIndex.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * If a fast scroller already exists it gets the new index right away; otherwise
     * setFastScrollEnabled hands it over on creation.
     */
    public void setScrollIndex(FastScrollerIndex scrollIndex)
    {
        this.scrollIndex = scrollIndex;
        if (fastScroller != null)
        {
            fastScroller.setScrollIndex(scrollIndex);
        }
    }

    @Override
    public boolean isFastScrollEnabled()
    {
        return fastScrollEnabled;
    }

    // The locator is always kept disabled, whatever is requested.
    public void setLocatorEnabled(boolean bEnable)
    {
        locatorEnabled = false;
    } 

    /**
     * Places the thumb at 70% of the width and 61.8% of the height, pulled in so it stays inside
     * the view. For example, with w=480, h=800 and a 40x40 thumb: left=min(336, 420)=336,
     * top=min(494, 760)=494, giving bounds 336,494 to 376,534.
     */
    private void layoutThumb(int w, int h)
    {
        if (thumbDrawable == null) return;

        locatorBounds = new Rect();
        locatorBounds.left = Math.min((int) (w * 0.70f), (int) (w - (thumbDrawable.getIntrinsicWidth() * 1.5f)));
        locatorBounds.top = Math.min((int) (h * 0.618f), h - thumbDrawable.getIntrinsicHeight());
        locatorBounds.right = locatorBounds.left + thumbDrawable.getIntrinsicWidth();
        locatorBounds.bottom = locatorBounds.top + thumbDrawable.getIntrinsicHeight();
        thumbDrawable.setBounds(locatorBounds);
    }

    protected boolean isFastScrollerActive()
    {
        if (fastScroller != null)
        {
            return fastScroller.isActive();
        }
        return false;
    }

    /**
     * lastScrollState is updated only when a listener exists and was told. With no listener the
     * change is not recorded, so a listener added later still receives it.
     */
    void updateScrollState(int currentState)
    {
    	Logger.info("EveOnlineListView", "EveListView newState = "+currentState + " mLastScrollState = "+ lastScrollState);
        if (currentState != lastScrollState)
        {
            if (scrollListener != null)
            {
            	
                scrollListener.onScrollStateChanged(this, currentState);
                lastScrollState = currentState;
            }
        }
    }    
  
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        if (fastScroller != null)
        {
            fastScroller.onSizeChanged(w, h, oldw, oldh);
        }
        // The locator is laid out again on every size change, so its bounds follow the new width
        // and height.
        layoutThumb( w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        int location[] = new int[2];
        getLocationInWindow(location);
        
        // Touches are refused outright whenever the view's left edge in the window is more than 10
        // pixels from the window's left edge.
        if(location[0] > 10)
        {
            return false;
        }
        if (!isEnabled())
        {
            // A disabled view that is clickable still consumes the touch
            // events, it just doesn't respond to them.
            return isClickable() || isLongClickable();
        }
        if((indexedAdapter != null) && (indexedAdapter.getCount() > 0) )
        {
            int selPos = indexedAdapter.getSelectedPosition() + getHeaderViewsCount();
            // The flag is true when the selected row lies outside the first to last visible range,
            // which is when the locator is worth showing; a computed position of -1 yields false.
            boolean visible = selPos != -1 ? selPos < this.getFirstVisiblePosition() || selPos > this.getLastVisiblePosition() : false;
            // The locator branch needs a press that onInterceptTouchEvent already accepted, plus a
            // touch point inside its bounds.
            if (visible && locatorEnabled && locatorPressed)
            {
                if (locatorBounds.contains((int) ev.getX(), (int) ev.getY()))
                {
                    switch (ev.getAction())
                    {
                        case MotionEvent.ACTION_CANCEL:
                            if (thumbDrawable.setState(NOT_PRESSED_STATE_SET))
                            {
                                invalidate(locatorBounds);
                            }
 
                            locatorPressed = false;
                            return true;

                        case MotionEvent.ACTION_UP:
                            // On release the list jumps to the selected row. A synthetic cancel
                            // then ends ListView's own gesture tracking.
                            setSelection(selPos);
                            cancelEvent();
                            if (thumbDrawable.setState(NOT_PRESSED_STATE_SET))
                            {
                                invalidate(locatorBounds);
                            }
                            locatorPressed = false;
                            return true;

                        // ACTION_DOWN falls through to default, so every action inside the bounds
                        // is consumed here and never reaches ListView.
                        case MotionEvent.ACTION_DOWN:
                            if (thumbDrawable.setState(PRESSED_STATE_SET))
                            {
                                invalidate(locatorBounds);
                            }
                        default:
                            return true;
                    }
                }
            }
            // Reached when the touch leaves the locator or the locator conditions no longer hold;
            // the pressed look is cleared and the event goes on to ListView.
            if (locatorPressed)
            {
                if (thumbDrawable.setState(NOT_PRESSED_STATE_SET))
                {
                    invalidate(locatorBounds);
                }
                locatorPressed = false;
            }
        }
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
        	return super.onTouchEvent(ev);
        }
        else 
        {
        	// Below Honeycomb an ArrayIndexOutOfBoundsException from ListView's touch handling is
        	// logged and the event is reported as unhandled, instead of crashing.
        	try
        	{
        		return super.onTouchEvent(ev);
        	}
        	catch(ArrayIndexOutOfBoundsException e)
        	{
        		Logger.error("View","onTouchEvent ev.getY()" +ev.getY());
        	}
        	return false;
		}        
    }

    /**
     * Builds a CANCEL event at (0,0) and runs it through this class's onTouchEvent, then recycles
     * it because it came from MotionEvent.obtain.
     */
    private void cancelEvent()
    {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        onTouchEvent(e);
        e.recycle();
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
       
        if ((indexedAdapter != null) && (indexedAdapter.getCount() > 0) )
        {
            int selPos = indexedAdapter.getSelectedPosition() + getHeaderViewsCount();

            boolean visible = selPos != -1 ? selPos < this.getFirstVisiblePosition() || selPos > this.getLastVisiblePosition() : false;
            // Uses the same off-screen test as the touch paths, so the thumb is drawn only when it
            // could be tapped.
            if (visible && locatorEnabled)
                thumbDrawable.draw(canvas);
        }
        if (fastScroller != null)
        {
            // The canvas is translated by the scroll offset, so the fast scroller is drawn in the
            // view's own coordinates rather than moving with scrolled content.
            int scrollY = getScrollY();
            if (scrollY != 0)
            {
                int restoreCount = canvas.save();
                canvas.translate(0, scrollY);
                fastScroller.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            else
            {
                fastScroller.draw(canvas);
            }
        }       
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        int location[] = new int[2];
        getLocationInWindow(location);
        
        if(location[0] > 10)
        {
            return false;
        }
        boolean handled = false;
        if ((indexedAdapter != null) && (indexedAdapter.getCount() > 0))
        {
            if ((ev.getAction() == MotionEvent.ACTION_DOWN))
            {
                int selPos = indexedAdapter.getSelectedPosition() + getHeaderViewsCount();
                boolean visible = selPos != -1 ? selPos < this.getFirstVisiblePosition() || selPos > this.getLastVisiblePosition() : false;

                // Only a DOWN inside the locator bounds is claimed. Returning true sends the rest
                // of the gesture to onTouchEvent, where locatorPressed is then true.
                if (visible && locatorEnabled && locatorBounds.contains((int) ev.getX(), (int) ev.getY()))
                {
                    if (thumbDrawable.setState(PRESSED_STATE_SET))
                    {
                        invalidate(locatorBounds);
                    }
                    locatorPressed = true;
                    handled = true;
                }
            }
        }
        if (!handled)
        {
            handled = super.onInterceptTouchEvent(ev);
        }
        return handled;

    }

    /**
     * Runs on every adapter data change. It re-sends the index to an existing fast scroller and
     * shows the index again if fast scroll is on.
     */
    DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            if (fastScroller != null)
            {
                fastScroller.setScrollIndex(scrollIndex);
                if(fastScrollEnabled)
                {
                    if(scrollIndex != null)
                        scrollIndex.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // The observer is removed from the previous adapter first, so a replaced adapter stops
        // triggering this list's observer.
        if (super.getAdapter() != null)
        {
            super.getAdapter().unregisterDataSetObserver(dataSetObserver);
        }
        if(adapter != null)
        {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        
        if((adapter != null) && (adapter instanceof SectionedListAdapter<?>))
        {
            indexedAdapter = (SectionedListAdapter<?>) adapter;
        }
        super.setAdapter(adapter);
    }
}
