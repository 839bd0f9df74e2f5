/*
 * GridView with a transparent selector that measures tall enough to lay out every item. It ignores
 * touches when it sits more than 50 px from the window's left edge.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import com.alnoto.nemo.R;

public class EveGridView extends GridView {
    public EveGridView(Context context) {
        super(context);
        this.setSelector(R.color.transparent);
    }

    public EveGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSelector(R.color.transparent);
    }

    public EveGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setSelector(R.color.transparent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int[] location = new int[2];
        getLocationInWindow(location);

        // 在窗口中的横向位置大于50时不处理触摸事件
        if (location[0] > 50) {
            // Returning false leaves the event unconsumed; for example, at window x 60 no touch
            // reaches the grid.
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /*
     * 高度以AT_MOST和最大尺寸测量，使全部item都被展开显示。
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two because MeasureSpec keeps the mode in the top two bits.
        // AT_MOST with this huge bound lets the grid take the full height of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
