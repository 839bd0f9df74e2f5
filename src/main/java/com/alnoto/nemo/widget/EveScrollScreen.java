/*
 * Horizontal pager that lays its children side by side, each measured to the full exact width, and
 * scrolls between them. Dragging scrolls the content directly; on release the fling velocity picks
 * the neighbouring screen, or else the nearest one is chosen. The move is animated by a Scroller
 * that computeScroll advances on each frame. An optional timer on a Handler advances screens
 * automatically and wraps back to the first. Screen changes are reported to a ScreenIndicator and
 * a ScreenChangedListener, and drag deltas to a ScrollListener.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class EveScrollScreen extends ViewGroup {
	private Scroller scroller;
	private int defaultScreen = 0;
	private boolean firstLayout = true;
	private int currentScreen;
	private float lastMotionX;
	private float lastMotionY;
	private VelocityTracker velocityTracker;
	/**
	 * Pixels per second, because velocity is computed over 1000 ms units in onTouchEvent.
	 */
	private static final int SNAP_VELOCITY = 600;

	private static final int FIRST_SCREEN = 0;
	private ScreenIndicator indicator;

	private static final int TOUCH_STATE_REST = 0;
	/**
	 * touchState is set to SCROLLING only by onInterceptTouchEvent; onTouchEvent returns it to
	 * REST on UP or CANCEL.
	 */
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int touchState = TOUCH_STATE_REST;
	private int touchSlop;
	private int maxFlingVelocity;

	private boolean dragging = false;
	private boolean autoScrolling = false;
	private boolean canMove = true;
	private boolean interceptEnabled = true;
	/**
	 * Used only while interceptEnabled is false: touches above this y are then left to the
	 * children.
	 */
	private int headerY = 0;
	private int autoScrollInterval = 3000;
	private ScreenChangedListener screenChangedListener;
	private ScrollListener scrollListener;

	/**
	 * 屏幕改变监听类
	 */
	public static interface ScreenChangedListener {

		/**
		 * 当屏幕改变时，调用该方法
		 * 
		 * @param newScreen
		 */
		void onScreenChanged(int newScreen);
	}

	// Scroll 监听类
	public static interface ScrollListener {

		void onScrolled(int dx);
	}
	
	public EveScrollScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		defaultScreen = 0;
		initScroller();
	}
	
	private void initScroller() {
		Context context = getContext();
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		currentScreen = defaultScreen;
	}

	/**
	 * Every child is measured with the pager's own specs, so each one is a full screen wide. On
	 * the first measure the view jumps straight to currentScreen with no animation, and the
	 * indicator is synced.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"Workspace can only be used in EXACTLY mode.");
		}
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		if (firstLayout) {
			setHorizontalScrollBarEnabled(false);
			scrollTo(currentScreen * width, 0);
			setHorizontalScrollBarEnabled(true);
			firstLayout = false;
			if (indicator != null)
				indicator.setCurrentScreen(currentScreen);
		}
	}

    /**
     * Children are placed left to right by their measured widths, and GONE children take no space.
     * For example, three 480-pixel children start at 0, 480 and 960, so screen n sits at scrollX =
     * n * width.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }
    
    /**
     * While the Scroller is still running, each frame moves to its current position and asks for
     * another redraw, which keeps the animation going.
     */
    public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canMove) {
			return false;
		}
		if (!interceptEnabled && ev.getY() < headerY) {
			return false;
		}
		int action = ev.getAction();
		// Once a horizontal scroll is under way, later moves are intercepted at once without being
		// tracked again.
		if (action == MotionEvent.ACTION_MOVE
				&& touchState != TOUCH_STATE_REST) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			final float currentMotionX = ev.getX();
			final float currentMotionY = ev.getY();
			final int xDiff = (int) Math.abs(currentMotionX - lastMotionX);
			final int yDiff = (int) Math.abs(currentMotionY - lastMotionY);
			// A move counts as horizontal only past three times the touch slop and if it is more
			// horizontal than vertical. For example, with slop 8, xDiff 30 and yDiff 10 start
			// scrolling, but xDiff 20 does not.
			boolean xMoved = xDiff > touchSlop * 3;
			if (xMoved && xDiff > yDiff) {
				touchState = TOUCH_STATE_SCROLLING;
				lastMotionX = currentMotionX;
			} else {
				touchState = TOUCH_STATE_REST;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			lastMotionY = ev.getY();
			// A DOWN during a running animation is taken at once, so the user can catch a moving
			// screen.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchState = TOUCH_STATE_REST;
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		return touchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (!canMove) {
            return false;
        }
        int location[] = new int[2];
        getLocationInWindow(location);
        
        // Same rule as intercept-free handling elsewhere: touches are ignored when the view's left
        // edge in the window is more than 10 pixels in.
        if(location[0] > 10)
        {
            return false;
        }
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = event.getX();
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			final float currentMotionX = event.getX();
			float delX = lastMotionX - currentMotionX;
			// The first move after DOWN must exceed 80 pixels, and then that whole distance is
			// scrolled at once. Every later move scrolls by its own delta. For example,
			// lastMotionX 200 and current x 110 give delX 90, so the view scrolls 90.
			if (dragging && (delX > 80 || delX < -80)) {
				lastMotionX = currentMotionX;
				int deltaX = (int) delX;
				scrollBy(deltaX, 0);
                notifyScrollDelta(deltaX);
				dragging = false;
			} else if (!dragging) {
				lastMotionX = currentMotionX;
				int deltaX1 = (int) delX;
                notifyScrollDelta(deltaX1);
				scrollBy(deltaX1, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			VelocityTracker velocityTracker = this.velocityTracker;
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocityX = (int) velocityTracker.getXVelocity();

			dragging = false;
			// Positive velocity means the finger moved right, which shows the previous screen. The
			// neighbour is chosen only inside the screen range; otherwise the view snaps to the
			// nearest screen.
			if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				setDisplayedChild(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY
					&& currentScreen < getChildCount() - 1) {
				setDisplayedChild(currentScreen + 1);
			} else {
				snapToNearestScreen();
			}
			if (this.velocityTracker != null) {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}
			touchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}

		// After each gesture ends the auto-scroll timer is restarted, so the next automatic
		// advance waits a full interval after the touch.
		if (touchState == TOUCH_STATE_REST && autoScrolling) {
			handler.removeCallbacks(autoScrollRunnable);
			handler.postDelayed(autoScrollRunnable, autoScrollInterval);
		}

		return true;
	}

	/**
	 * Adding half a width rounds to the nearest screen. For example, width 480 and scrollX 700
	 * give (700+240)/480 = 1.
	 */
	public void snapToNearestScreen() {		
        final int width = getWidth();
        if (width <= 0) {
            return;
        }
        
        final int whichScreen = (getScrollX() + (width / 2)) / width;
        snapToScreen(whichScreen, true);
	}

	/**
	 * Passes animate=false, which in snapToScreen always takes the Scroller path, so the move is
	 * animated.
	 */
	public void setDisplayedChild(int whichChild) {
		snapToScreen(whichChild, false);
	}

	/**
	 * The target is clamped to the valid screens. Nothing happens, including no notification, if
	 * the view already rests there. A jump of more than one width with animate set happens
	 * instantly; otherwise the Scroller runs for |delta|/2 ms. For example, delta 480 takes 240
	 * ms.
	 */
	public void snapToScreen(int whichScreen, boolean animate) {
		final int screen = Math.max(0, Math.min(whichScreen,
				getChildCount() - 1));
		if (getScrollX() != (screen * getWidth())) {
			final int delta = screen * getWidth() - getScrollX();

			if (Math.abs(delta) > getWidth() && animate) {
				scrollToScreen(screen);
			} else {
				scroller.startScroll(getScrollX(), 0, delta, 0,
						Math.abs(delta) / 2);
			}
			currentScreen = screen;
			invalidate();
			if (indicator != null)
				indicator.setCurrentScreen(currentScreen);
			notifyScreenChanged();
		}
	}

	@Override
	public void addView(View vw) {
		// Each added screen fills the parent, as onMeasure expects.
		addView(vw, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		if (indicator == null)
			return;

		indicator.onScreenAdded();
	}

	public static interface ViewFactory {
		View createView(int index);
	}

	public void addViews(int count, ViewFactory factory) {
		for (int index = 0; index < count; index++) {
			addView(factory.createView(index));
		}
	}

	public static interface ScreenIndicator {
		void setCurrentScreen(int current);

		void onScreenAdded();

		void setPointStyle(boolean needDraw);
	}

	public void setScreenIndicator(ScreenIndicator indicator) {
		this.indicator = indicator;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Jumps without animation and updates only the indicator; the ScreenChangedListener is not
	 * called from here.
	 */
	public void scrollToScreen(int whichScreen) {
		currentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

		scrollTo(currentScreen * getWidth(), 0);
		if (indicator != null) {
			indicator.setCurrentScreen(currentScreen);
		}
	}

	public void scrollToNextScreen() {
		int next = currentScreen + 1;
		if (next >= getChildCount()) {
			next = 0;
		}

		// Wrapping back to the first screen is an instant jump rather than an animation across
		// every screen.
		if (next == FIRST_SCREEN) {
			scrollToScreen(next);
		} else {
			setDisplayedChild(next);
		}
	}

	/**
	 * Arms the repeating runnable; the first advance comes one interval after the call.
	 */
	public void startAutoScroll(int interval) {

		autoScrollInterval = interval;
		autoScrolling = true;
		handler.postDelayed(autoScrollRunnable, autoScrollInterval);
	}

	public void stopAutoScroll() {

		autoScrolling = false;
		handler.removeCallbacks(autoScrollRunnable);
	}

	public void setCanMoveflag(boolean bcanMove) {

		canMove = bcanMove;
	}

	public void setOnInterceptTouch(boolean enabled, int headerY) {

		interceptEnabled = enabled;
		this.headerY = headerY;
	}

	public void setOnScreenChangedListener(
			ScreenChangedListener onScreenChangedListener) {
		this.screenChangedListener = onScreenChangedListener;
	}

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

	private void notifyScreenChanged() {
		if (this.screenChangedListener != null) {
			this.screenChangedListener
					.onScreenChanged(getCurrentScreen());
		}
	}

    private void notifyScrollDelta(int dx) {
        if (this.scrollListener != null) {
            this.scrollListener.onScrolled(dx);
        }
    }    
    
	/**
	 * Created with no arguments, so it posts to the looper of the thread that built this view.
	 */
	public Handler handler = new Handler();

	/**
	 * Reschedules itself for as long as autoScrolling is true, and skips the advance while a drag
	 * is in progress.
	 */
	public Runnable autoScrollRunnable = new Runnable() {

		@Override
		public void run() {
			if (autoScrolling) {
				if (touchState == TOUCH_STATE_REST) {
					scrollToNextScreen();
				}
				handler.postDelayed(this, autoScrollInterval);
			}
		}
	};

	/**
	 * From screen 0 it wraps to the last screen with an instant jump; other steps back are
	 * animated.
	 */
	public void scrollToPreviousScreenFrom(int currentScreen) {
		int previous = currentScreen - 1;
		if (previous < 0)
			previous = getChildCount() - 1;

		if (previous == getChildCount() - 1) {
			scrollToScreen(previous);
		} else {
			setDisplayedChild(previous);
		}
	}

	public int getHeaderY() {
		return headerY;
	}

	/**
	 * Same as scrollToNextScreen but starts from the given index instead of currentScreen.
	 */
	public void scrollToNextScreenFrom(int currentScreen) {
		int next = currentScreen + 1;
		if (next >= getChildCount())
			next = 0;

		if (next == 0) {
			scrollToScreen(next);
		} else {
			setDisplayedChild(next);
		}
	}

}
