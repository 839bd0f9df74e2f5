/*
 * Draws the header of the group under the top of an ExpandableListView pinned in place while rows
 * scroll beneath it, and lets one child row at a time be marked as pinned. onScroll picks the
 * group of the first visible row, gets its header view from the adapter, measures it and computes
 * how far the next group header pushes it up. dispatchDraw then clips the rows and paints the
 * header over them, and touch interception routes taps on that header to expand or collapse the
 * group. The nested adapter keeps the pinned row as a flat position, converts between flat
 * positions and group/child pairs, and queues animations that run on the next global layout. Its
 * methods use the list passed to attachListView, which setAdapter calls.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alnoto.nemo.R;

/**
 * ExpandableListView that keeps the header of the current group pinned at the top while scrolling.
 * @see ExpandController
 * @see ExpandableListView
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	/**
	 * Flat positions in this adapter count group headers and the children of expanded groups, with
	 * the list's own header views excluded, and -1 means no row is pinned.
	 */
	public abstract static class PinnedHeaderAdapter extends BaseExpandableListAdapter implements ExpandController {
		public static final int[] STATE_EXPANDED = new int[] {android.R.attr.state_expanded};
		public static final int[] STATE_COLLAPSED = new int[] {-android.R.attr.state_expanded};
		public static final int[] STATE_EMPTY = new int[] {android.R.attr.state_empty};

		protected int pinnedPosition = -1;
		protected int pendingGroup = -1;
		protected int pendingChild = -1;
		private Context context;
		private Runnable pendingRunnable;
		/**
		 * Runs the animation queued by expandItem or collapseItem once, after the list has laid
		 * out the rows for the new expansion state. It is then cleared, so later layouts do not
		 * replay it.
		 */
		private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		public void onGlobalLayout() {
				if (pendingRunnable != null) {
					pendingRunnable.run();
					pendingRunnable = null;
				}
			}
		};
		/**
		 * If the pinned row is the last visible one and its bottom extends past the list, scrolls
		 * by the overflow over 200 ms. For example, a row with top 700 and height 120 in an
		 * 800-pixel list is scrolled up by 20.
		 */
		private Runnable scrollRunnable = new Runnable() {

			public void run() {
				if(listView == null) return;
				int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
				int last = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();
				if(last == pinnedPosition) {
					View view = listView.getChildAt(last - first);
					int diff = view.getTop() + view.getMeasuredHeight() - listView.getMeasuredHeight();
					if(diff > 0) {
						listView.smoothScrollBy(diff, 200);
					}
				}
			}
		};

		private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Once the fade-in of a newly pinned row ends, scrolls so that row is fully visible.
			public void onAnimationEnd(Animation animation) {
				scrollRunnable.run();
			}
		};

		/**
		 * Walks the groups, tracking the flat index of each group header. With group 0 expanded
		 * over 3 children, the headers sit at 0 and 4: position 2 hits the child check (2 <= 3)
		 * and returns false, while position 4 matches group 1's header.
		 */
		public boolean isGroupPosition(int position) {
			int count = getGroupCount();
			int first = 0;
			for(int i=0;i<count;i++) {
				if(first==position) return true;
				if(listView.isGroupExpanded(i)) {
					first += getGroupChildCount(i);
					if(position<=first) return false;
				}
				first ++;
			}
			return false;
		}
		
		/**
		 * Uses the same walk as isGroupPosition and returns the owning group for either a header
		 * or a child position. A position past the last row falls through to group 0.
		 */
		public int getGroupForPosition(int position) {
			int count = getGroupCount();
			int first = 0;
			for(int i=0;i<count;i++) {
				if(first==position) return i;
				if(listView.isGroupExpanded(i)) {
					first += getGroupChildCount(i);
					if(position<=first) return i;
				}
				first ++;
			}
			return 0;
		}
		
		private PinnedHeaderExpandableListView listView;


		@Override
		public void attachListView(ListView list) {
			listView = (PinnedHeaderExpandableListView) list;
			context = list.getContext();
			list.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
		
		/**
		 * Indices here are list child indices, inclusive at both ends. Off-screen indices give
		 * null and are skipped, and each view loads its own Animation instance.
		 */
		private void animateChildren(int first,int last, int id) {
			for(int i=first;i<=last;i++) {
				View view = listView.getChildAt(i);
				if(view!=null) {
					Animation animation = AnimationUtils.loadAnimation(context, id);
					view.setAnimation(animation);
					animation.start();
				}
			}
		}
		
		/**
		 * Records the requested group/child. A pinnable child goes through expandItem with its
		 * animations, otherwise only the flat position is stored. A collapsed group yields -1 from
		 * getFlatPosition.
		 */
		public void setPendingChild(int p, int c) {
			pendingGroup = p;
			pendingChild = c;
			if(canPinChild(p, c)) {
				expandItem(getFlatPosition(p, c));
			} else {
				pinnedPosition =getFlatPosition(p, c);
			}
		}
		
		@Override
		public void expandItem(final int position) {
			// Re-pinning the same row is a no-op, so its animations are not replayed.
			if(position==pinnedPosition) return;
			final int first = listView.getFirstVisiblePosition()- listView.getHeaderViewsCount();
			final int last = listView.getLastVisiblePosition()- listView.getHeaderViewsCount();
			// Shows the marker view of the new row right away. The view of the previously pinned
			// row is hidden only if that row is on screen, because off-screen rows have no child
			// view to change.
			final View flatView = getCollapseChildView(listView.getChildAt(position - first),position);
			if(flatView!=null) {
				flatView.setVisibility(View.VISIBLE);
			}
			final int oldPosition = pinnedPosition;
			pinnedPosition = position;
			if(oldPosition!=-1&&oldPosition>=first&&oldPosition<=last) {
				View v=getCollapseChildView(listView.getChildAt(oldPosition - first),oldPosition);
				if(v!=null) {
					v.setVisibility(View.GONE);
				}
			} 
			
			
			// The animation is deferred to the next global layout so it runs on the rows as
			// re-laid out. Without animation, the post still scrolls the pinned row into view.
			if(isAnimationEnabled() && flatView!=null) {
				pendingRunnable = new Runnable () {
					public void run() {
						// The last visible position is read again inside the runnable because the
						// layout may have changed it since expandItem ran.
						int last2 = listView.getLastVisiblePosition()
								- listView.getHeaderViewsCount();
						
						// First pin: rows below the new one slide down, and the new row's view
						// fades in after a 300 ms offset. Its listener then scrolls the row into
						// view.
						if (oldPosition == -1) {
							animateChildren(position - first + 1, last2 + 1,
									R.anim.slide_in_down);
							Animation animation = AnimationUtils.loadAnimation(
									context, R.anim.fade_in);
							flatView.setAnimation(animation);
							animation.setStartOffset(300);
							animation.setAnimationListener(animationListener);
							animation.start();
						} else if (position > oldPosition) {
							
							// The old pin lies above the screen, so only the rows below the new
							// pin slide down.
							if (oldPosition < first) {
								animateChildren(position - first + 1, last2 + 1,
										R.anim.slide_in_down);
							} else {
								// The old pin is on screen above the new one: the rows between
								// them slide up to fill the space it freed, and the new row's
								// expand view slides up too.
								animateChildren(oldPosition - first + 1, position
										- first - 1, R.anim.slide_in_up);
								
								View prev = listView.getChildAt(position - first);
								
								Animation animation1 = AnimationUtils
										.loadAnimation(context, R.anim.slide_in_up);
								View flatView = getExpandChildView(prev, position);
								animation1.initialize(flatView.getMeasuredWidth(),
										flatView.getMeasuredHeight(), 0, 0);
								flatView.setAnimation(animation1);
								animation1.start();
							}
							Animation animation = AnimationUtils.loadAnimation(
									context, R.anim.fade_in);
							flatView.setAnimation(animation);
							animation.setStartOffset(300);
							animation.setAnimationListener(animationListener);
							animation.start();
						} else {
							// The new pin lies above the old one, so the rows from just below the
							// new pin down to the old pin slide down.
							animateChildren(position - first + 1, oldPosition
									- first, R.anim.slide_in_down);
							Animation animation = AnimationUtils.loadAnimation(
									context, R.anim.fade_in);
							flatView.setAnimation(animation);
							animation.setStartOffset(300);
							animation.setAnimationListener(animationListener);
							animation.start();
						}
					}
				};
			} else {
				listView.post(scrollRunnable);
			}
		}
		
		/**
		 * Undoes setPendingChild. Children that cannot be pinned only lose the stored position,
		 * with no view changes.
		 */
		public void clearPendingChild(int p, int c) {
			pendingGroup = -1;
			pendingChild = -1;
			if(canPinChild(p, c)) {
				collapseItem(getFlatPosition(p, c));
			} else {
				pinnedPosition =-1;
			}
		}
		
		@Override
		public void collapseItem(final int position) {
			// Does nothing when no row is pinned. The position argument is used as given and is
			// not compared with pinnedPosition.
			if(pinnedPosition==-1) return;
			final int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
			final View view = getCollapseChildView(listView.getChildAt(position-first),position);
			view.setVisibility(View.GONE);
			
			// The fade-out of the marker view and the slide-up of the rows below are deferred to
			// the next global layout.
			if(isAnimationEnabled()) {
				pendingRunnable = new Runnable() {
					@Override
					public void run() {
								Animation animation = AnimationUtils.loadAnimation(
										context, R.anim.fade_out);
								view.setAnimation(animation);
								animation.start();
								int last = listView.getChildCount();
								animateChildren(position + 1 - first, last,
										R.anim.slide_in_up);
					}
				};
			}
			// Cleared at once, before the queued animation runs, so getExpandedIndex reports -1
			// immediately.
			pinnedPosition = -1;
		}
		
		@Override
		public int getExpandedIndex() {
			return pinnedPosition;
		}

		public int getPinnedChild() {
			return getChildPosition(pinnedPosition);
		}
		
		
		/**
		 * Maps a flat position to a child index by subtracting the flat rows of earlier groups and
		 * the group's own header. With group 0 expanded over 3 children and pp = 6, the loop gives
		 * child = 4, so the result is 6 - 4 - 1 = 1.
		 */
		public int getChildPosition(int pp) {
			if(pp==-1) return -1;
			int group=getGroupForPosition(pp);
			int child=0;
			for(int i=0;i<group;i++) {
				if(isGroupPosition(child)) {
					child++;
				}
				if(listView.isGroupExpanded(i)) {
					child+=getGroupChildCount(i);
				}
			}
			return pp - child - 1;
		}
		
		/**
		 * Inverse of getChildPosition: with group 0 expanded over 3 children, g = 1 and c = 1 give
		 * 4 + 1 + 1 = 6. It returns -1 when group g is collapsed.
		 */
		public int getFlatPosition(int g, int c) {
			if(!listView.isGroupExpanded(g)) return -1;
			int child = 0;
			for(int i=0;i<g;i++) {
				if(isGroupPosition(child)) {
					child++;
				}				
				if(listView.isGroupExpanded(i)) {
					child += getGroupChildCount(i);
				} 				
			}
			return child + c + 1;
		}
		
		public int getPinnedGroup() {
			if(pinnedPosition==-1) return -1;
			return getGroupForPosition(pinnedPosition);
		}
		
		@Override
		public void resetExpanded() {
			pinnedPosition = -1;
			pendingChild = -1;
			pendingGroup = -1;
		}
		
		@Override
		public boolean isAnimationEnabled() {
			// Animations are enabled on API 11 and above.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		}


		@Override
		public final boolean supportsExpand() {
			return true;
		}

		public abstract View getHeaderView(int groupPosition, View convertView, ViewGroup parent);
		

		public abstract int getGroupFlatPosition(int position);
		
		public abstract int getGroupChildCount(int position);

		public abstract boolean shouldPinGroup(int groupPosition);
		
		@Override
		public boolean canExpand(int arg) {
			return canPinChild(getGroupForPosition(arg), getChildPosition(arg));
		}
		/**
		 * Returns the indicator drawable of a group header view, or null if it has none.
		 * @param childView
		 * @return
		 */
		public Drawable getIndicatorDrawable(View childView){
			return null;
		}
		/**
		 * Returns the view that slides in when the child at the given flat position gets pinned.
		 * @param flatView the list item at that position
		 * @param position 
		 * @return
		 */
		@Override
		public View getExpandChildView(View flatView,int position) {
			return null;
		}
		/**
		 * Returns the view that is shown or hidden to mark the pinned child at the given flat position.
		 * @param flatView
		 * @param position
		 * @return
		 */
		@Override
		public View getCollapseChildView(View flatView,int position) {
			return null;
		}
		
		public boolean canPinChild(int groupPos, int childPos) {
			return true;
		}
	}
	
	private PinnedHeaderAdapter headerAdapter;
	private View pinnedHeaderView;
	private int headerPaddingLeft;
	private int headerWidth;
	
	/**
	 * Flat position of the group whose header view is cached. onScroll reuses that view only while
	 * this position is unchanged.
	 */
	private int headerFlatPosition = 0;	
	private boolean shouldPin = true;
	private boolean pinHeaderCanClick = true;
	/**
	 * Copied from shouldPinGroup for the current header. Taps are intercepted only while this is
	 * true.
	 */
	private boolean headerVisible;
	/**
	 * Vertical shift of the pinned header, zero or negative while the next group header pushes it
	 * up.
	 */
	private float headerOffset;
	private int headerGroupPosition = 0;
	private Rect headerBounds = new Rect();
	private OnScrollListener externalScrollListener;

	public PinnedHeaderExpandableListView(Context context) {
		this(context, null);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers itself with the superclass so it always receives scroll events. The overridden
		// setOnScrollListener only stores an outside listener, which is forwarded every event.
		super.setOnScrollListener(this);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		externalScrollListener = l;
	}
	
	public void setShouldPin(boolean should) {
		shouldPin = should;
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (externalScrollListener != null)
			externalScrollListener.onScrollStateChanged(view, scrollState);
	}
	public void setPinHeaderCanClick(boolean pinCanClick) {
		pinHeaderCanClick = pinCanClick;
	}
	
	public void onScroll(AbsListView view, int first, int visibleItems, int total) {
		// Notify the listener
		if (externalScrollListener != null)
			externalScrollListener.onScroll(view, first, visibleItems, total);

		// When pinning is off, there is no data, or the list's own header views are still on
		// screen, the pinned header is dropped and the visible children are made visible again.
		if (headerAdapter == null || headerAdapter.getGroupCount() == 0 || !shouldPin || (first < getHeaderViewsCount())) {
			pinnedHeaderView = null;
			headerOffset = 0f;
			for(int i=first;i<first+visibleItems;i++){
				View c=getChildAt(i);
				if(c!=null){
					c.setVisibility(VISIBLE);
				}
			}
			return;
		}

		first -= getHeaderViewsCount();
		// Get the group being displayed at this point in the list 
		int group = headerAdapter.getGroupForPosition(first);
		int flat = headerAdapter.getGroupFlatPosition(group);

		// Nab the appropriate View, recycling the old if possible
		pinnedHeaderView = obtainHeaderView(group, (headerFlatPosition == flat) ? pinnedHeaderView : null);
		layoutHeader(pinnedHeaderView);
		headerFlatPosition = flat;
		headerOffset = 0f;

		// Search for the next Header, and store it's offset from the bottom
		for (int i = first;i<first+visibleItems;i++) {
			if (headerAdapter.isGroupPosition(i)) {
				View header = getChildAt(i - first);
				float headerTop = header.getTop();

				if ((pinnedHeaderView.getMeasuredHeight() >= headerTop) && headerTop > 0 && header.getMeasuredHeight() > 0) {
					headerOffset = header.getTop() - header.getMeasuredHeight(); //specifies the offset according to height int of next header
					break;
				}
			}
		}

		invalidate();
	}

	private View obtainHeaderView(int groupPosition, View convertView) {

		// A layout pass is needed when the group changed or no view was passed for reuse.
		boolean doLayout = (groupPosition != headerGroupPosition || convertView == null);

		View v = headerAdapter.getHeaderView(groupPosition, convertView, this);
		headerVisible = headerAdapter.shouldPinGroup(groupPosition);
		// The touch listener is attached only to a newly returned view, so a recycled one is not
		// set again. None is attached when header clicks are disabled.
		if (convertView != v && pinHeaderCanClick) {
			v.setOnTouchListener(headerTouchListener);
		}
		if (doLayout) {
			layoutHeader(v);
			headerGroupPosition = groupPosition;
		}
		return v;
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Only PinnedHeaderAdapter subclasses are accepted, since the cast throws
		// ClassCastException for any other adapter.
		headerAdapter = (PinnedHeaderAdapter) adapter;
		headerAdapter.attachListView(this);
	}

	
	private void layoutHeader(View view) {
		
        // Measures only when a layout was requested. The width is exactly headerWidth, and the
        // height is exact when LayoutParams give a positive height, otherwise unspecified so the
        // view takes its natural height.
        if (view.isLayoutRequested()) {
			// Retrieve a couple LayoutParams and generate MeasureSpecs from them
			int headerWidthSpec = MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.EXACTLY);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			int headerHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			if(layoutParams!=null&&layoutParams.height>0){
				headerHeightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
			}
			// Measure the header using the calculated MeasureSpecs
			if(view.getLayoutParams()==null){
				view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			}
			view.measure(headerWidthSpec,headerHeightSpec);
			// Lay out the view
			int measuredHeight=view.getMeasuredHeight();
			view.layout(0, 0,getMeasuredWidth(), measuredHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Retreive the new width and padding values
		headerPaddingLeft = getPaddingLeft();
		// Header width is the list width minus horizontal padding. For example, 480 with 16 on
		// each side gives 448.
		headerWidth = r - l - headerPaddingLeft-getPaddingRight();
		// Re-layout the header with the new values
		if (pinnedHeaderView != null) {
			// requestLayout makes isLayoutRequested true, so layoutHeader re-measures with the new
			// width instead of skipping.
			pinnedHeaderView.requestLayout();
			layoutHeader(pinnedHeaderView);
		}
	}


	@Override
	protected void dispatchDraw(Canvas canvas) {

		boolean pinned = headerAdapter != null && headerAdapter.shouldPinGroup(headerGroupPosition) && shouldPin && pinnedHeaderView != null;

		if (pinned) {
			// Clip the canvas (so the ListView items don't overdraw the Header)
			
			canvas.save();
			// Clips away the band the header occupies, pinned height plus offset, so rows
			// scrolling under it are not drawn there.
			headerBounds.set(0, pinnedHeaderView.getMeasuredHeight() + (int) headerOffset, getMeasuredWidth(), getMeasuredHeight());
			canvas.clipRect(headerBounds);
			
		}
		// Syncs the group indicators on every draw, before the rows are painted.
		updateHeader();
		// Draw the ListView items, the Header will be drawn over them
		super.dispatchDraw(canvas);

		if (pinned) {
			canvas.restore();   //restore current saved state
			// Draw the Header on top of the previously drawn items
			int restoreTo=canvas.save();
			// Shifts by the left padding and the push-up offset, then clips to the header's
			// height, so a partly pushed-out header draws only its visible part.
			canvas.translate(headerPaddingLeft, headerOffset);
			canvas.clipRect(0, 0, getMeasuredWidth(), pinnedHeaderView.getMeasuredHeight());	
			pinnedHeaderView.draw(canvas);
			canvas.restoreToCount(restoreTo);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		updateHeader();
	}
	
	/**
	 * Sets each visible group header's indicator to expanded or collapsed. A row is redrawn only
	 * when setState reports a change, and the pinned header's indicator is synced as well.
	 */
	public void updateHeader() {
		int fv= getFirstVisiblePosition() -  getHeaderViewsCount();
		int lv=getLastVisiblePosition()-getHeaderViewsCount();
		for (int i = fv;i<=lv;i++) {
			if (headerAdapter.isGroupPosition(i)) {
				View header = getChildAt(i - fv);
				if (header != null) {
					Drawable indicator = headerAdapter.getIndicatorDrawable(header);
					if (indicator != null) {
						if (indicator.setState(isGroupExpanded(headerAdapter.getGroupForPosition(i)) ? PinnedHeaderAdapter.STATE_EXPANDED : PinnedHeaderAdapter.STATE_COLLAPSED))
							invalidate(header.getLeft(), header.getTop(), header.getRight(), header.getBottom());
					}
				}
			}
		}
		if(pinnedHeaderView!=null) {
			Drawable indicator = headerAdapter.getIndicatorDrawable(pinnedHeaderView);
			if (indicator != null) {
				indicator.setState(isGroupExpanded(headerGroupPosition) ? PinnedHeaderAdapter.STATE_EXPANDED : PinnedHeaderAdapter.STATE_COLLAPSED);
			}
		}
	}
	private boolean touchingHeader = false;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Once the header has intercepted a gesture, the rest of it is delivered here. Each event
		// is forwarded to the header, which stays pressed through down and move, and the header
		// area is redrawn.
		if(touchingHeader) {
			int action = ev.getAction();
			if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_MOVE) {
				pinnedHeaderView.setPressed(true);
			} else {
				pinnedHeaderView.setPressed(false);
			}
			pinnedHeaderView.dispatchTouchEvent(ev);
			invalidate(headerPaddingLeft,0,headerPaddingLeft+headerWidth,(int) headerOffset+pinnedHeaderView.getMeasuredHeight());
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(pinnedHeaderView!=null&&shouldPin&&headerVisible) {
			// Only touches above the header's visible bottom count, which is its height plus the
			// negative offset while it is being pushed up.
			if(ev.getY()<(pinnedHeaderView.getMeasuredHeight()+headerOffset)) {
				touchingHeader = true;
				return true;
			}
		}
		touchingHeader = false;
		return super.onInterceptTouchEvent(ev);
	}

	private OnTouchListener headerTouchListener = new OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			// Toggles the pinned header's group on release. After a collapse, setSelectedGroup
			// brings that group back into view, since its rows have just disappeared.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				playSoundEffect(SoundEffectConstants.CLICK);
				if (isGroupExpanded(headerGroupPosition)) {
					collapseGroup(headerGroupPosition);
					setSelectedGroup(headerGroupPosition);
				} else {
					expandGroup(headerGroupPosition);			
				}
			}
			// Always claim the event
			return true;
		}
	};

}
