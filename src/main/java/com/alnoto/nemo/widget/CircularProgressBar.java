/*
 * Shows a circular progress ring behind a centred ImageView, and swaps that image according to a
 * state value. The constructor reads styled attributes by index, builds the stroke paints and adds
 * the ImageView. onSizeChanged lays out the ring and its drawables, and onDraw draws the arc on
 * every frame. setState picks the icon. In the done state the ring is skipped and the loading
 * drawable is animated, either by itself or, for a LayerDrawable, by an AlphaAnimation whose alpha
 * onDraw turns into a drawable level.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnoto.nemo.R;

public class CircularProgressBar extends RelativeLayout {
    static final boolean DEBUG = false;

    public static final int MAX_PROGRESS = 100;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_ACTIVE = 1;
    /**
     * States are compared only by equality; any value other than STATE_ACTIVE or STATE_DONE shows
     * the idle icon.
     */
    public static final int STATE_DONE = 3;

    /**
     * Upper end of the Android drawable level range (0 to 10000); progress is scaled onto it, so
     * progress 50 becomes level 5000.
     */
    private static final int LEVEL_MAX = 10000;
    /**
     * Minimum gap between redraw requests on versions before Jelly Bean.
     */
    private static final int ANIM_DELAY_MS = 200;

    private int progress;
    private Paint progressPaint;
    private Paint backgroundPaint;
    private Drawable progressBackground;
    private Drawable progressDrawable;
    /**
     * Ring rectangle, used only when diameter is set; filled in onSizeChanged.
     */
    private Rect bounds = new Rect();
    private float density;
    private Drawable background;
    private Drawable idleIcon;
    private Drawable loadingDrawable;
    private Drawable progressIcon;
    private ImageView imageView;

    private int state = STATE_NORMAL;
    /**
     * -1 means unset. Otherwise the code uses this value as an upper limit on the radius, and
     * twice it as the minimum size.
     */
    private int diameter;

    /**
     * True only between startSpinner and stopSpinner; onDraw reads it to decide whether to advance
     * the loading drawable.
     */
    private boolean animating;
    private long lastAnimationTime;
    private Transformation transformation;
    private AlphaAnimation alphaAnimation;
    private Interpolator interpolator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips onDraw by default, so without this call the ring would never be drawn.
        setWillNotDraw(false);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);
        // Attribute indices are positions in the CircularProgressBar styleable array; -1 marks no
        // fixed diameter.
        diameter = typedArray.getDimensionPixelOffset(9, -1);
        setProgress(typedArray.getInteger(4, 0));

        // progressDrawable
        Drawable dr = typedArray.getDrawable(8);
        // The drawable setters run before layout, so they only attach callbacks here; bounds come
        // later from onSizeChanged.
        setProgressDrawable(dr);

        // progressBackground
        dr = typedArray.getDrawable(5);
        setProgressBackground(dr);

        background = typedArray.getDrawable(0);
        idleIcon = typedArray.getDrawable(2);
        loadingDrawable = typedArray.getDrawable(1);
        progressIcon = typedArray.getDrawable(3);

        ImageView imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageView.setImageDrawable(progressIcon);
        addView(imageView, params);
        setGravity(Gravity.CENTER);
        this.imageView = imageView;

        initPaints(context);
        // progressBarStrokeWidth
        int pbStrokeWidth = typedArray.getDimensionPixelOffset(10, (int) (density * 4));
        setProgressStrokeWidth(pbStrokeWidth);

        // progressColor
        int pbColor = typedArray.getColor(7, context.getResources().getColor(R.color.circular_progress_color));
        setProgressColor(pbColor);

        // progressBackgroundColor
        pbColor = typedArray.getColor(6,
                context.getResources().getColor(R.color.circular_progress_bg_color));
        setProgressBackgroundColor(pbColor);

        typedArray.recycle();
    }

    private void initPaints(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(context.getResources().getColor(R.color.circular_progress_color));

        backgroundPaint = new Paint(progressPaint);
        backgroundPaint.setMaskFilter(null);
    }

    public void setProgress(int value) {
        // Clamps to 0..MAX_PROGRESS: 150 becomes 100 and -5 becomes 0.
        if (value < 0) value = 0;
        if (value > MAX_PROGRESS) value = MAX_PROGRESS;
        progress = value;
        invalidate();
    }

    public void setProgressStrokeWidth(int width) {
        progressPaint.setStrokeWidth(width);
        backgroundPaint.setStrokeWidth(width);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
    }

    public void setProgressBackgroundColor(int backgroundColor) {
        backgroundPaint.setColor(backgroundColor);
    }

    public void setState(int state) {
        // Repeating STATE_DONE is ignored so the loading animation is not restarted; repeating any
        // other state re-runs its branch.
        if (this.state == state && this.state == STATE_DONE) {
            return;
        }

        this.state = state;
        if (state == STATE_DONE) {
            setBackgroundColor(Color.TRANSPARENT);
            imageView.setImageDrawable(loadingDrawable);
            startDrawableAnimation(loadingDrawable);
        } else {
            // Restore background
            if (background != null) setBackgroundDrawable(background);

            // Hide loading image
            stopDrawableAnimation(loadingDrawable);
            imageView.setImageDrawable(state == STATE_ACTIVE ? progressIcon : idleIcon);
        }
    }

    /**
     * Animatable is checked first, so a LayerDrawable uses the spinner only when it is not itself
     * Animatable.
     */
    private void startDrawableAnimation(Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        } else if (drawable instanceof Runnable) {
            // The drawable runs once on the UI thread; stopDrawableAnimation removes it if it is
            // still pending.
            post((Runnable) drawable);
        } else if (drawable instanceof LayerDrawable) {
            startSpinner();
        }
    }

    private void stopDrawableAnimation(Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        } else if (drawable instanceof Runnable) {
            removeCallbacks((Runnable) drawable);
        } else if (drawable instanceof LayerDrawable) {
            stopSpinner();
        }
    }

    void startSpinner() {
        // If the icon is hidden, animating stays false and onDraw does not advance the drawable.
        if (imageView.getVisibility() != VISIBLE) return;

        animating = true;
        if (interpolator == null) interpolator = new LinearInterpolator();
        if (transformation == null) transformation = new Transformation();
        else transformation.clear();

        // The animation and transformation are reused across starts and reset, not reallocated.
        if (alphaAnimation == null) alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        else alphaAnimation.reset();

        alphaAnimation.setRepeatMode(Animation.RESTART);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        // Alpha goes from 0 to 1 linearly over 3.5 s, then restarts, without end.
        alphaAnimation.setDuration(3500);
        alphaAnimation.setInterpolator(interpolator);
        // A start time of -1 makes the animation begin at its first getTransformation call in
        // onDraw.
        alphaAnimation.setStartTime(-1);
        imageView.postInvalidate();
    }

    void stopSpinner() {
        animating = false;
        imageView.postInvalidate();
    }

    public void setProgressDrawable(Drawable d) {
        boolean needUpdate;
        // Only a replaced previous drawable is detached and triggers a bounds update, so the first
        // assignment waits for onSizeChanged.
        if (progressDrawable != null && d != progressDrawable) {
            progressDrawable.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }

        if (d != null) {
            d.setCallback(this);
        }
        progressDrawable = d;

        if (needUpdate && d != null) {
            updateDrawableBounds(getWidth(), getHeight(), d);
        }
    }

    public void setProgressBackground(Drawable d) {
        boolean needUpdate;
        if (progressBackground != null && d != progressBackground) {
            progressBackground.setCallback(null);
            needUpdate = true;
        } else {
            needUpdate = false;
        }

        if (d != null) {
            d.setCallback(this);
        }
        progressBackground = d;

        if (needUpdate && d != null) {
            updateDrawableBounds(getWidth(), getHeight(), d);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bounds are recomputed only when the size really changes.
        if (w != oldw || h != oldh) {
            if (progressBackground != null) {
                updateDrawableBounds(getWidth(), getHeight(), progressBackground);
            }

            if (progressDrawable != null) {
                updateDrawableBounds(getWidth(), getHeight(), progressDrawable);
            }

            if (diameter != -1) {
                // For example, diameter 40 in a 200x100 view: radius is min(40, 50) = 40, giving
                // bounds 60,10 to 140,90.
                int radius = Math.min(diameter, Math.min(w, h) / 2);
                bounds.left = (w - radius * 2) / 2;
                bounds.top = (h - radius * 2) / 2;
                bounds.right = bounds.left + radius * 2;
                bounds.bottom = bounds.top + radius * 2;
            }
        }
    }

    @Override
    public int getSuggestedMinimumHeight() {
        int minHeight;
        // With no diameter, the background's intrinsic size sets the minimum. Otherwise it is
        // twice the diameter plus padding; for example, 40 with 8 px top and bottom padding gives
        // 96.
        if (diameter == -1 && progressBackground != null) {
            minHeight = progressBackground.getIntrinsicHeight();
        } else {
            minHeight = diameter * 2;
        }

        return Math.max(super.getSuggestedMinimumHeight(), minHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public int getSuggestedMinimumWidth() {
        int minWidth;
        if (diameter == -1 && progressBackground != null) {
            minWidth = progressBackground.getIntrinsicWidth();
        } else {
            minWidth = diameter * 2;
        }

        return Math.max(super.getSuggestedMinimumWidth(), minWidth + getPaddingLeft() + getPaddingRight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pairs with restoreToCount at the end, so the canvas state is balanced even though
        // drawables draw in between.
        final int saveCount = canvas.getSaveCount();
        canvas.save();

        drawProgressArc(canvas);

        final long time = getDrawingTime();
        if (animating) {
            // Alpha from 0 to 1 becomes a level from 0 to LEVEL_MAX; for example, alpha 0.5 gives
            // level 5000.
            alphaAnimation.getTransformation(time, transformation);
            float scale = transformation.getAlpha();
            loadingDrawable.setLevel((int) (scale * LEVEL_MAX));
            // From Jelly Bean onward a redraw is queued for the next frame; earlier versions fall
            // back to throttled delayed invalidation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.postInvalidateOnAnimation();
            } else {
                // For example, with the last post at 1000 ms and now 1150 ms, elapsed is 150, so
                // no new redraw is queued yet.
                long elapsed = SystemClock.uptimeMillis() - lastAnimationTime;
                if (elapsed >= ANIM_DELAY_MS) {
                    lastAnimationTime = SystemClock.uptimeMillis();
                    postInvalidateDelayed(ANIM_DELAY_MS);
                }
            }
        }
        // Children, including the icon, are drawn after onDraw, so they appear on top of the ring.
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void updateDrawableBounds(int w, int h, Drawable progressDrawable) {
        // With no diameter the radius is half the smaller side; otherwise it is capped by
        // diameter.
        int radius = diameter == -1 ? Math.min(w, h) / 2 : Math.min(diameter, Math.min(w, h) / 2);
        // The drawable keeps its intrinsic size up to 2*radius per side and is centred. For
        // example, a 100x100 view with a 60x120 drawable gets width 60 and height 100, placed at
        // 20,0.
        int right = progressDrawable.getIntrinsicWidth() < radius * 2 ? progressDrawable.getIntrinsicWidth() : radius * 2;
        int bottom = radius * 2;
        if (progressDrawable.getIntrinsicHeight() < radius * 2) bottom = progressDrawable.getIntrinsicHeight();

        int left = (w - right) / 2;
        int top = (h - bottom) / 2;
        progressDrawable.setBounds(left, top, right + left, bottom + top);
    }

    private void drawProgressArc(Canvas canvas) {
        // In the done state only the loading image is shown, with no ring or track.
        if (state == STATE_DONE) return;

        Rect mBounds = null;
        // A fixed diameter uses the precomputed bounds; otherwise the ring follows the progress
        // drawable's bounds.
        if (diameter != -1) {
            mBounds = bounds;
        } else if (progressDrawable != null) {
            mBounds = progressDrawable.getBounds();
        }

        // Maps progress onto degrees: 25 gives 25/100 × 360 = 90.
        float sweepAngle = (float) progress / (float) MAX_PROGRESS * 3.6f * 100;
        RectF arcRect = new RectF(mBounds);

        if (progressBackground != null) {
            progressBackground.draw(canvas);
        } else {
            // Without a background drawable, a full 360-degree track is stroked in the background
            // colour.
            canvas.drawArc(arcRect, 0, 360, false, backgroundPaint);
        }

        if (progressDrawable == null) {
            // Starting at -90 degrees puts the arc's origin at the top, sweeping clockwise.
            canvas.drawArc(arcRect, -90, sweepAngle, false, progressPaint);
        } else {
            // For example, progress 25 gives level 25 × 10000 / 100 = 2500.
            progressDrawable.setLevel(progress * LEVEL_MAX / MAX_PROGRESS);
            progressDrawable.draw(canvas);
        }
    }
}
