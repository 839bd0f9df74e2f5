/*
 * Abstract GridView that lets the user drag an item and reports where it was dropped. On touch
 * down over an item, the item view is copied into a bitmap and hidden, and the bitmap is shown at
 * the item's screen position in a separate floating window added through WindowManager. Move
 * events reposition that window and, past a 5 px threshold, mark a real drag. On release the
 * window is removed and the item shown again; subclasses get onItemsSwap for a drag onto another
 * item, or onDragEnd for a tap or a drop below the grid.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.alnoto.nemo.R;

public abstract class EveDragGridView extends GridView {

    private static String TAG = "EveDragGridView";

    private ViewGroup dragItemView; // 被拖动的item对应的view
    private WindowManager windowManager; // windows窗口控制类
    private WindowManager.LayoutParams dragLayoutParams; // 用于显示拖动的item
    private ImageView dragImageView; // 被拖动的item对应的影像
    private int startX;
    private int startY;
    /**
     * Holds the last valid item position under the finger; a release between items keeps the
     * previous value.
     */
    private int dragTargetPosition;
    private int dragOffsetX; // 该参数主要是用来控制拖动项view在移动过程中的移动效果
    private int dragOffsetY; // 该参数主要是用来控制拖动项view在移动过程中的移动效果
    private int dragPointX; // 按下的点到所在item的左上角的x距离
    private int dragPointY; // 按下的点到所在item的左上角的y距离
    private int dragStartPosition; // 形成拖动的item的position
    private boolean isDragging = false;

    public EveDragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSelector(R.color.transparent);
    }

    public EveDragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelector(R.color.transparent);
    }

    public EveDragGridView(Context context) {
        super(context);
        setSelector(R.color.transparent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            // 当我们的屏幕的触摸点落在GridView的Item上时我们才需要拖动。
            dragStartPosition = dragTargetPosition = pointToPosition(x, y);
            // pointToPosition为GridView的方法，用于根据屏幕触摸点的坐标算出该点在哪一个Grid之中。
            // 若是该点落在某一个Grid控件中，则会返回该Grid的position。
            if (dragStartPosition == INVALID_POSITION) {
                // A touch outside any item prepares no drag, so onTouchEvent ignores the rest of
                // the gesture.
                return super.onInterceptTouchEvent(ev);
            }
            // getChildAt()使用相对于首个可见Grid的位置，所以要减去getFirstVisiblePosition()。
            // 此时点击Grid所对应的ViewGroup
            dragItemView = (ViewGroup) getChildAt(dragStartPosition - getFirstVisiblePosition());
            startX = x;
            startY = y;

            // dragPoint is the finger's offset inside the item, and dragOffset is the shift from
            // view to screen coordinates. For example, touch x 130 on an item whose left is 100,
            // with raw x 150, gives dragPointX 30, dragOffsetX 20 and a floating window x of 130 -
            // 30 + 20 = 120.
            dragPointX = x - dragItemView.getLeft();
            dragPointY = y - dragItemView.getTop();
            dragOffsetX = (int) (ev.getRawX() - x);
            dragOffsetY = (int) (ev.getRawY() - y);

            // 获取DragGrid的可托动的图片

            dragItemView.destroyDrawingCache(); // 若有则销毁
            // The old cache is destroyed first so the snapshot shows the item as it looks now.
            dragItemView.setDrawingCacheEnabled(true); // 然后启用，绘图缓存

            // 然后获取对应bitmap。
            Bitmap dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache()); // 拖动的图片

            startDrag(dragBitmap, x, y);

            dragItemView.setVisibility(View.GONE); // 设置拖动的View不显示

            // Returning false leaves the down event to the children; the floating image already
            // exists, so later events that reach onTouchEvent move it.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    // 点下时触发的事件，设置拖动图层：
    private void startDrag(Bitmap bm, final int x, final int y) {
        // Removes any leftover floating window and shows the previously hidden item again before a
        // new drag starts.
        stopDrag(); // 剔除上一次its view

        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;// 控制坐标的位置为左上方
        Log.i(TAG, "startDrag X: " + x + " mDragPointX: " + dragPointX + " mDragOffsetX: " + dragOffsetX);
        dragLayoutParams.x = x - dragPointX + dragOffsetX;
        dragLayoutParams.y = y - dragPointY + dragOffsetY;
        // 设置拖动层的宽和高
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不可获得焦点
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE // 不可被触摸（为向下层传递事件）
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // 保持开启
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN; // 全屏显示
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        // With no window animation, the floating image appears and disappears at once.
        dragLayoutParams.windowAnimations = 0;
        ImageView iv = new ImageView(getContext()); // 创建一个图层iv
        iv.setImageBitmap(bm);// 设定拖动的资源（Bitmap）
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(iv, dragLayoutParams);// 添加View，第二个参数：设置拖动效果view的参数，控制位置
        dragImageView = iv;
        // Reset here; only onDragMove sets it to true, once the finger passes the threshold.
        isDragging = false;
    }

    /**
     * 去掉拖动的图层，恢复被拖动item的显示
     */
    private void stopDrag() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
        if (dragItemView != null) {
            dragItemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only a gesture that began on an item and still has its floating image is handled.
        if (dragImageView != null && dragStartPosition != INVALID_POSITION) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The item is shown again before the subclass callbacks run.
                    stopDrag();
                    onDragDrop(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onDragMove(x, y);
                    break;
                default:
                    break;
            }
        }
        // Every event is consumed and the base GridView touch handling never runs, so the grid
        // neither scrolls nor clicks items through it.
        return true;
    }

    /**
     * 松手事件。
     */
    private void onDragDrop(int x, int y) {
        // A release with y beyond getBottom() reports the last target through onDragEnd, without
        // any swap.
        if (y > getBottom()) {
            onDragEnd(dragTargetPosition);
            return;
        }

        int tempPosition = pointToPosition(x, y);
        if (tempPosition != INVALID_POSITION)
            dragTargetPosition = tempPosition;// 松手时，获取当前正在拖动结束时所在item的位置，即松开手指时所对应的item
        // No movement past the threshold counts as a tap and goes to onDragEnd; a real drag
        // released on its start item triggers no callback.
        if (!isDragging) {
            onDragEnd(dragTargetPosition);
        } else if (dragTargetPosition != dragStartPosition) {
            // Passes the target position first and the start position second.
            onItemsSwap(dragTargetPosition, dragStartPosition);
        }
    }

    /**
     * 拖动事件。
     */
    private void onDragMove(int x, int y) {
        if (dragImageView != null) {
            // 拖动过程中图层的移动，可以设置其移动的效果，现在为中间透明
            dragLayoutParams.alpha = 0.6f;
            dragLayoutParams.x = x - dragPointX + dragOffsetX;
            dragLayoutParams.y = y - dragPointY + dragOffsetY;
            windowManager.updateViewLayout(dragImageView, dragLayoutParams); // 时刻更新拖动layer
        }
        if (!isDragging) {
            Log.i(TAG, "onDrag mStartX: " + startX + " mStartY: " + startY + " x:" + x + " y:" + y);
            // Moving more than 5 px on either axis starts a drag; for example, from (100,100) to
            // (104,106) dy is 6, so isDragging becomes true.
            if (Math.abs(x - startX) > 5 || Math.abs(y - startY) > 5) {
                isDragging = true;
            }
        }
    }

    abstract protected void onItemsSwap(int startPosition, int endPosition);

    abstract protected void onDragEnd(int position);

}
