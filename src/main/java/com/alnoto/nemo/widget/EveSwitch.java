/*
 * Draws an on/off switch from three bitmaps: a background strip, a border, and a thumb. The
 * thumb's offset from 0 to thumbMaxOffset shows the state and also slides the background window
 * the other way. Touches run through startDrag, moveDrag and finishDrag. A tiny movement toggles
 * the switch, and a real drag snaps the switch to whichever side the thumb's centre is closer to.
 * The CheckedChangeListener is told the result after a tap or drag, and also on a cancel during a
 * drag.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alnoto.nemo.R;

/**
 * 自定义开关按钮
 *
 */
public class EveSwitch extends View {

    // 日志标识
    private static final String TAG = "EveSwitch";
    
    // 按钮是否已经选中的状态
    protected boolean checked = false;

    // 拖动获取打开时的边框背景图
    private Bitmap borderBitmap = null;
    // 按钮的背景图
    private Bitmap backgroundBitmap = null;
    // 拖动按钮的图片
    private Bitmap thumbBitmap = null;

    // 开关的宽度
    private int switchWidth = 0;

    /**
     * Shared anti-aliased paint used for all three bitmap draws.
     */
    private Paint paint;

    // 绘制时的左右偏移值
    private int borderOffsetX = 0;
    // 滑动按钮的偏移值
    private int thumbOffset = 0;

    // 滑动按钮可以偏移的最大值
    private int thumbMaxOffset = 0;

    // 是否处于拖动状态
    private boolean dragging = false;

    // 记录手指在屏幕上放下时的位置
    private float downX = 0;
    private float downY = 0;

    // 监听事件对象
    private CheckedChangeListener checkedChangeListener = null;

    public EveSwitch(Context context) {
        this(context, null);
    }

    public EveSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 获取开关的属性
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EveSwitch);
            // Index 0 of the EveSwitch styleable gives the initial checked state, default false.
            checked = a.getBoolean(0, false);
        }

        // 设置画笔抗锯齿
        this.paint = new Paint();
        paint.setAntiAlias(true);

        // 加载和设置各种图片
        this.borderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cc_switch_border);
        this.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cc_switch_bg);
        this.thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cc_switch_drag);

        // Geometry is derived only when all three bitmaps load; otherwise onDraw draws nothing.
        // For example, background 120, thumb 40 and border 90 give switchWidth 80, borderOffsetX 5
        // and thumbMaxOffset 40.
        if ((borderBitmap != null) && (backgroundBitmap != null) && (thumbBitmap != null)) {
            // 开关的宽度
            this.switchWidth = (backgroundBitmap.getWidth() + thumbBitmap.getWidth()) / 2;
            // 绘制时的左右偏移量
            this.borderOffsetX = (borderBitmap.getWidth() - switchWidth) / 2;
            // 滑动按钮可以偏移的最大值
            this.thumbMaxOffset = (switchWidth - thumbBitmap.getWidth());
            if (checked) {
                thumbOffset = thumbMaxOffset;
            } else {
            	thumbOffset = 0;
            }
        }
        
        // 设置能够点击
        setClickable(true);
    }

    /**
     * 设置开关是否时选中状态
     */
    public void setChecked(boolean checked) {
    	// 如果当前状态和要设置的状态相同，那么不需要做了
    	if (this.checked == checked) {
    		// Calling with the current state neither redraws nor changes the offset; setChecked
    		// never notifies the listener itself.
    		return;
    	}
    	
    	// 记录打开状态
    	this.checked = checked;
    	
    	// 重新设置滑动按钮的偏移值
        if (this.checked) {
            thumbOffset = thumbMaxOffset;
        } else {
            thumbOffset = 0;
        }
        
        // 重绘开关
    	invalidate();
    }
    
    /**
     * 返回开关的打开状态
     */
    public boolean isChecked() {
    	return checked;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the size is the border bitmap's size, or 100x50 when it
        // failed to load.
        int width = 100;
        int height = 50;
        
        if (borderBitmap != null) {
        	height = borderBitmap.getHeight();
        	width = borderBitmap.getWidth();
        }
        
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if ((backgroundBitmap == null) || (borderBitmap == null) || (thumbBitmap == null)) {
            return;
        }

        // 获取画布的宽度
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        // 绘制边框背景图
        int drawBorderStart = (viewWidth - borderBitmap.getWidth()) / 2;

        // 绘制开关底图
        int drawBgStart = drawBorderStart + borderOffsetX;
        // 计算开关底图的Y偏移值
        int drawBgHeight = backgroundBitmap.getHeight();        
        int drawBgTop = (viewHeight - backgroundBitmap.getHeight()) / 2;

        // The source window slides against the thumb. With the example sizes, offset 0 takes
        // background x 40 to 120, and offset 40 takes x 0 to 80.
        int bgSrcX = switchWidth - thumbBitmap.getWidth() - this.thumbOffset;
        canvas.drawBitmap(
                backgroundBitmap, 
                new Rect(
                        bgSrcX, 
                        0, 
                        switchWidth + bgSrcX, 
                        drawBgHeight
                ),
                new Rect(
                		drawBgStart, 
                		drawBgTop, 
                		borderOffsetX + switchWidth, 
                		drawBgTop + drawBgHeight
                ), 
                this.paint
        );

        // 绘制边框背景图
        int drawBorderTop = (viewHeight - borderBitmap.getHeight()) / 2;       
        // The border is drawn over the background and the thumb is drawn last on top.
        canvas.drawBitmap(borderBitmap, drawBorderStart, drawBorderTop, this.paint);
        
        // 绘制滑动按钮
        int drawThumbStart = drawBorderStart + borderOffsetX + thumbOffset;
        int drawThumbTop = (viewHeight - thumbBitmap.getHeight()) / 2;        
        canvas.drawBitmap(thumbBitmap, drawThumbStart, drawThumbTop, this.paint);
    }

    /**
     * 计算滑动按钮偏移值
     */
    private int clampThumbOffset(float x, float y) {
        // 计算拖动按钮的偏移值
        int moveX = (int) (x - this.downX);
        
        // 重新计算按钮的偏移值
        int newOffset = this.thumbOffset + moveX;
        
        // 界限矫正
        if (newOffset < 0) {
        	newOffset = 0;
        } else if (newOffset > this.thumbMaxOffset) {
        	newOffset = this.thumbMaxOffset;
        }
        return newOffset;
    }
    
    /**
     * 执行开始拖动事件
     */
    private boolean startDrag(float x, float y) {
        // 标记拖动状态
        this.dragging = true;

        // 记录手指按下位置的坐标
        this.downX = x;
        this.downY = y;

        // 重绘开关
        invalidate();

        return true;
    }
    
    /**
     * 执行拖动事件
     */
    private boolean moveDrag(float x, float y) {
        // Moves are ignored unless a DOWN started a drag.
        if (!this.dragging) {
            return false;
        }
        
        // 重新按钮设置的偏移量
    	this.thumbOffset = clampThumbOffset(x, y);

        // 重绘开关
        invalidate();

        return true;
    }
    
    /**
     * 执行结束拖动事件
     */    
    public boolean finishDrag(float x, float y) {    	
    	if (this.dragging) {
            // 标记拖动结束
            this.dragging = false;

            // Movement under 5 pixels on both axes counts as a tap and toggles the switch.
            if ((Math.abs(x - this.downX) < 5) && (Math.abs(y - this.downY) < 5)) {
                // 手指拖动距离很小的情况， 直接设置按钮打开状态
            	// Toggle Switch checked
            	setChecked(!this.checked);
            	
                // 如果设置了事件监听，调生打开和关闭事件
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(this.checked);
                }
            } else {
                // 记录最后的打开状态
            	int thumbWidth = 0;
                if (thumbBitmap != null) {
                	thumbWidth = thumbBitmap.getWidth();
                }
                // The thumb's centre is compared with the switch's middle. For example, offset 25
                // with a 40-pixel thumb gives 45 > 40, so the switch ends up checked.
                if ((this.thumbOffset + (thumbWidth / 2)) > (this.switchWidth / 2)) {
                    this.checked = true;
                } else {
                    this.checked = false;
                }
                
                // 计算滑那个按钮最后的偏移值
                if (this.checked) {
                    this.thumbOffset = this.thumbMaxOffset;
                } else {
                    this.thumbOffset = 0;
                }
                
                // 重绘界面
                invalidate();

                // 如果设置了事件监听，调生打开和关闭事件
                if (checkedChangeListener != null) {
                    // In the drag case the listener gets the final state whether or not it differs
                    // from the state before the drag.
                    checkedChangeListener.onCheckedChanged(this.checked);
                }
            }
        }

        return true;
        
    }

    /**
     * 取消拖动事件
     */
    public boolean cancelDrag() {
        // 当拖动事件确认后,
        if (this.dragging) {
            // 设置拖动状态为false
            this.dragging = false;
            
            // 设置打开状态为相反
            this.setChecked(!this.checked);
            
            // 执行事件
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this.checked);
            }
        }
        
        return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch returns false, so its events are left to the parent.
        if (!isEnabled()) {
            return false;
        }
        
        int action = event.getAction();
        
        if (action == MotionEvent.ACTION_DOWN) {            
            return startDrag(event.getX(),event.getY());            
        } else if (action == MotionEvent.ACTION_UP) {     
        	return finishDrag(event.getX(), event.getY());
        }else if (action == MotionEvent.ACTION_MOVE) {     
        	return moveDrag(event.getX(),event.getY());
        }else if (action == MotionEvent.ACTION_CANCEL) {     
        	return cancelDrag();
        }

        return true;
    }
    
    /**
     * 设置事件监听
     */
    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
    	Log.d(TAG, "setOnClickListener");
    	checkedChangeListener = listener;
    }

    /**
     * 开关状态改变的事件监听接口
     */
    public static interface CheckedChangeListener {
        /**
         * 当开关状态发生改变是调用该接口
         */
    	void onCheckedChanged(boolean isChecked);
    }
    
}
