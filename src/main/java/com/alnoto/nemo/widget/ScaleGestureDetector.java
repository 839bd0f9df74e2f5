/*
 * Turns a stream of multi-pointer touch events into pinch-scaling callbacks for a ScaleListener.
 * onTouchEvent averages pointer positions into a focus point and smooths finger contact size
 * through accumulateTouchMajor. It then measures each pointer's distance from the focus, padded by
 * half the smoothed size, and averages these into a span. Span thresholds decide when
 * onScaleBegin, onScale and onScaleEnd fire, and the getters expose the current and previous spans
 * and event times to those callbacks. Events must arrive in stream order, since an UP or CANCEL
 * ends any gesture and clears the size tracking.
 */
package com.alnoto.nemo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.alnoto.nemo.R;

public class ScaleGestureDetector {
	private static final String TAG = "ScaleGestureDetector";
	private float mFocusX;
	private float mFocusY;
	private float mCurrentSpan;
	private float mCurrentSpanX;
	private float mCurrentSpanY;
	private long mEventTime;
	private long mPrevEventTime;
	private boolean mInProgress;
	/**
	 * Minimum change from mInitialSpan needed to start a gesture: twice the scaled touch slop, so
	 * a touch slop of 8 px requires more than 16 px.
	 */
	private int mSpanSlop;
	private int mMinSpan;
	private final ScaleListener mListener;
	private final Context mContext;
	private float mPrevSpanX;
	private float mPrevSpanY;
	private float mPrevSpan;
	/**
	 * Span recorded when the pointer set changes or a gesture ends; a new gesture starts only once
	 * the span moves far enough from it.
	 */
	private float mInitialSpan;
	private int mMinScalingTouchMajor;
	private float mMaxTouchMajor;
	private float mMinTouchMajor;
	private float mAvgTouchMajor;

	/**
	 * Sign of the latest sample minus the average, and the event time at which that sign last
	 * changed; 128 ms without a change triggers re-averaging.
	 */
	private int mLastAccumulatorSign;
	private long mLastAccumulatorSignChangeTime;

	private static final int DEFAULT_SPAN = 48;

	private static final long TIME_THRESHOLD_MS = 128L;

	public ScaleGestureDetector(Context context, ScaleListener listener) {
		this.mContext = context;
		this.mListener = listener;
		this.mSpanSlop = (ViewConfiguration.get(context).getScaledTouchSlop() * 2);
		Resources res = context.getResources();
		this.mMinScalingTouchMajor = res
				.getDimensionPixelSize(R.dimen.config_minScalingTouchMajor);
		this.mMinSpan = res.getDimensionPixelSize(R.dimen.config_minScalingSpan);
	}

	/**
	 * Folds the touch-major samples of every pointer, historical ones included, into the size
	 * bounds. When no sample has crossed the average for TIME_THRESHOLD_MS, it recomputes the
	 * average.
	 */
	private void accumulateTouchMajor(MotionEvent event) {
		long currentTime = SystemClock.uptimeMillis();
		int pointerCount = event.getPointerCount();

		boolean accumulatorChangeForced = currentTime - this.mLastAccumulatorSignChangeTime >= TIME_THRESHOLD_MS;

		float sum = 0.0F;
		int numSamples = 0;
		for (int i = 0; i < pointerCount; i++) {
			// Sign tracking is skipped while the average is NaN. After reset the change time is 0,
			// so the time check normally forces a re-average on the first event.
			boolean computeSign = !Float.isNaN(this.mAvgTouchMajor);

			int historySize = event.getHistorySize();
			int samplesInPointer = historySize + 1;
			for (int k = 0; k < samplesInPointer; k++) {
				float value;
				if (k < historySize) {
					value = event.getHistoricalTouchMajor(i, k);
				} else {
					value = event.getTouchMajor(i);
				}

				if (value < this.mMinScalingTouchMajor) {
					value = this.mMinScalingTouchMajor;
				}

				sum += value;
				if ((Float.isNaN(this.mMaxTouchMajor))
						|| (value > this.mMaxTouchMajor)) {
					this.mMaxTouchMajor = value;
				}

				if ((Float.isNaN(this.mMinTouchMajor)) || (value < this.mMinTouchMajor)) {
					this.mMinTouchMajor = value;
				}

				if (computeSign) {
					int sign = (int) Math.signum(value - this.mAvgTouchMajor);
					if ((sign != this.mLastAccumulatorSign)
							|| ((sign == 0) && (this.mLastAccumulatorSign == 0))) {
						this.mLastAccumulatorSign = sign;
						long eventTime = k < historySize ? event
								.getHistoricalEventTime(k) : event.getEventTime();
						this.mLastAccumulatorSignChangeTime = eventTime;
						accumulatorChangeForced = false;
					}
				}
			}
			numSamples += samplesInPointer;
		}
		float avgTouch = sum / numSamples;
		if (accumulatorChangeForced) {
			// Example: max 60, min 30 and batch average 45 give a new average of 45, then max 52.5
			// and min 37.5, pulling both bounds toward it.
			float tempAvg = (this.mMaxTouchMajor + this.mMinTouchMajor + avgTouch) / 3.0F;
			this.mMaxTouchMajor = ((this.mMaxTouchMajor + tempAvg) / 2.0F);
			this.mMinTouchMajor = ((this.mMinTouchMajor + tempAvg) / 2.0F);
			this.mAvgTouchMajor = tempAvg;

			this.mLastAccumulatorSign = 0;
			this.mLastAccumulatorSignChangeTime = event.getEventTime();
		}
	}

	private void reset() {
		this.mMaxTouchMajor = (this.mMinTouchMajor = this.mAvgTouchMajor = (0.0F / 0.0F));
		this.mLastAccumulatorSign = 0;
		this.mLastAccumulatorSignChangeTime = 0L;
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		final boolean streamComplete = action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL;

		// A new DOWN or the end of the stream ends any active gesture; UP and CANCEL also clear
		// the size tracking and return here.
		if ((action == MotionEvent.ACTION_DOWN) || (streamComplete)) {
			if (this.mInProgress) {
				this.mListener.onScaleEnd(this);
				this.mInProgress = false;
				this.mInitialSpan = 0.0F;
			}
			if (streamComplete) {
				reset();
				return true;
			}
		}

		boolean configChange = (action == MotionEvent.ACTION_DOWN)
				|| (action == MotionEvent.ACTION_POINTER_UP)
				|| (action == MotionEvent.ACTION_POINTER_DOWN);

		// On POINTER_UP the lifting pointer is left out of both sums and div drops by one, so
		// focus and span reflect only the pointers that remain.
		boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
		int skipIndex;
		if (pointerUp)
			skipIndex = event.getActionIndex();
		else {
			skipIndex = -1;
		}

		float sumX = 0.0F;
		float sumY = 0.0F;
		final int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			if (skipIndex != i) {
				sumX += event.getX(i);
				sumY += event.getY(i);
			}
		}
		final int div = pointerUp ? pointerCount - 1 : pointerCount;
		float cx = sumX / div;
		float cy = sumY / div;

		accumulateTouchMajor(event);

		sumX = 0.0F;
		sumY = 0.0F;
		// Example: pointers at (100,200) and (300,200) with an average size of 40 give focus
		// (200,200), devX 120 and devY 20. That makes spanX 240, spanY 40 and a span of about 243.
		for (int i = 0; i < pointerCount; i++) {
			if (skipIndex != i) {
				float dist = this.mAvgTouchMajor / 2.0F;
				sumX += Math.abs(event.getX(i) - cx) + dist;
				sumY += Math.abs(event.getY(i) - cy) + dist;
			}
		}
		float devX = sumX / div;
		float devY = sumY / div;
		float spanX = devX * 2.0F;
		float spanY = devY * 2.0F;
		float span = (float) Math.sqrt(spanX * spanX + spanY * spanY);

		boolean wasInProgress = this.mInProgress;
		this.mEventTime = event.getEventTime();
		this.mFocusX = cx;
		this.mFocusY = cy;

		// A span below the minimum, or any DOWN, POINTER_DOWN or POINTER_UP, ends the gesture; the
		// begin check below may restart it on this same event.
		if ((this.mInProgress)
				&& ((span < this.mMinSpan) || (configChange))) {
			this.mListener.onScaleEnd(this);
			this.mInProgress = false;
			this.mInitialSpan = span;
		}
		if (configChange) {
			this.mPrevSpanX = (this.mCurrentSpanX = spanX);
			this.mPrevSpanY = (this.mCurrentSpanY = spanY);
			this.mPrevSpan = (this.mCurrentSpan = span);
			this.mInitialSpan = span;
		}

		// Begins when the span is large enough and either a gesture was active on entry or the
		// span has moved more than mSpanSlop from mInitialSpan. The listener's return value sets
		// whether the gesture counts as in progress.
		if ((!this.mInProgress)
				&& (span >= this.mMinSpan)
				&& ((wasInProgress) || (Math.abs(span - this.mInitialSpan) > this.mSpanSlop))) {
			this.mPrevSpanX = (this.mCurrentSpanX = spanX);
			this.mPrevSpanY = (this.mCurrentSpanY = spanY);
			this.mPrevSpan = (this.mCurrentSpan = span);
			this.mPrevEventTime = this.mEventTime;

			this.mInProgress = this.mListener.onScaleBegin(this);
		}

		if (action == MotionEvent.ACTION_MOVE) {
			this.mCurrentSpanX = spanX;
			this.mCurrentSpanY = spanY;
			this.mCurrentSpan = span;

			boolean updatePrev = true;

			if (this.mInProgress) {
				updatePrev = this.mListener.onScale(this);
			}

			// When onScale returns false the previous span stays put, so the next scale factor is
			// measured from the last accepted span.
			if (updatePrev) {
				this.mPrevSpanX = this.mCurrentSpanX;
				this.mPrevSpanY = mCurrentSpanY;
				this.mPrevSpan = this.mCurrentSpan;
				this.mPrevEventTime = this.mEventTime;
			}
		}
		return true;
	}

	public boolean isInProgress() {
		return this.mInProgress;
	}

	public float getFocusX() {
		return this.mFocusX;
	}

	public float getFocusY() {
		return this.mFocusY;
	}

	public float getCurrentSpan() {
		return this.mCurrentSpan;
	}

	public float getCurrentSpanX() {
		return this.mCurrentSpanX;
	}

	public float getCurrentSpanY() {
		return this.mCurrentSpanY;
	}

	public float getPreviousSpan() {
		return this.mPrevSpan;
	}

	public float getPreviousSpanX() {
		return this.mPrevSpanX;
	}

	public float getPreviousSpanY() {
		return this.mPrevSpanY;
	}

	/**
	 * Ratio of current to previous span, e.g. 250 over 200 gives 1.25; a previous span of zero or
	 * less gives 1.
	 */
	public float getScaleFactor() {
		return this.mPrevSpan > 0.0F ? this.mCurrentSpan / this.mPrevSpan : 1.0F;
	}

	public long getTimeDelta() {
		return this.mEventTime - this.mPrevEventTime;
	}

	public long getEventTime() {
		return this.mEventTime;
	}

	public static abstract interface ScaleListener {
		public abstract boolean onScale(ScaleGestureDetector detector);

		public abstract boolean onScaleBegin(ScaleGestureDetector detector);

		public abstract void onScaleEnd(ScaleGestureDetector detector);
	}

	/**
	 * onScale returns false, so the previous span keeps its begin value and getScaleFactor is
	 * measured from the span at begin; every begin is accepted.
	 */
	public static class DefaultScaleListener implements
			ScaleGestureDetector.ScaleListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}
}
