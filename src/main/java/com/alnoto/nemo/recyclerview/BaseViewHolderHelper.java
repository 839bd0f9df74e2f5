/*
 * Wraps one list row's view and offers mostly chainable setters that look up a child view by id
 * and change one property on it. Every setter goes through findView, which caches each id's lookup
 * in a SparseArray for the holder's lifetime, so repeated binds of a recycled row avoid searching
 * the view tree. Each setter treats the found view as the widget type it needs, so an id naming a
 * different widget type fails with a ClassCastException, and an id absent from the row gives a
 * NullPointerException.
 */
package com.alnoto.nemo.recyclerview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class BaseViewHolderHelper extends RecyclerView.ViewHolder
{
	private static final String TAG = "BaseViewHolderHelper";
	/**
	 * 需要取得的View
	 */
	private SparseArray<View> views;

	/**
	 * 构造函数需要传入整个条目的View视图
	 * 
	 * @param view 条目View
	 */
	public BaseViewHolderHelper(View view)
	{
		super(view);
		/*
		 * 缓存已查找过的View
		 */
		views = new SparseArray<View>();
	}

	/**
	 * <p>
	 * Description: 通过控件的Id获取对于的控件，如果没有则加入views
	 * </p>
	 */
	private <T extends View> T findView(int viewId)
	{
		// The cache is keyed by view id; a lookup that finds nothing stores null, so get returns
		// null again and the search repeats on the next call.
		View view = views.get(viewId);
		if (view == null)
		{
			view = itemView.findViewById(viewId);
			views.put(viewId, view);
		}
		// Unchecked cast to the caller's expected type; a mismatch surfaces at the caller's
		// assignment.
		return (T) view;
	}

	/**
	 * <p>
	 * Description: 设置text到相应的控件
	 * </p>
	 */
	public BaseViewHolderHelper setText(int viewId, String text)
	{
		TextView textView = findView(viewId);
		// Null or empty text becomes "", so the text view always receives a non-null string and
		// loses the previous row's text.
		if (TextUtils.isEmpty(text))
		{
			text = "";
		}
		textView.setText(text);
		return this;
	}


	public BaseViewHolderHelper loadImage(Activity activity, int viewId, String url)
	{
		ImageView imageView = findView(viewId);
		// Picasso is obtained per call for the given activity and loads the url asynchronously
		// into the image view.
		final Picasso with = Picasso.with(activity);
		with.load(url).into(imageView);
		return this;
	}


	public BaseViewHolderHelper setImageResource2(int viewId, int resId)
	{
		ImageView imageView = findView(viewId);
		imageView.setImageResource(resId);
		return this;
	}

	/**
	 * Replaces the view's layout params with new LinearLayout params that keep the current width
	 * and use the given height; unlike the other setters it returns nothing, so it cannot be
	 * chained.
	 */
	public void setLayoutHeight(int viewId, int height)
	{
		View view = findView(viewId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(view.getLayoutParams().width, height);
		view.setLayoutParams(lp);
	}

	public BaseViewHolderHelper setGravity2(int viewId, int gravity)
	{
		TextView textView = findView(viewId);
		textView.setGravity(gravity);
		return this;
	}


	public BaseViewHolderHelper setBackgroundColor2(int viewId, int color)
	{
		View view = findView(viewId);
		view.setBackgroundColor(color);
		return this;
	}

	public BaseViewHolderHelper setBackgroundRes(int viewId, int backgroundRes)
	{
		View view = findView(viewId);
		view.setBackgroundResource(backgroundRes);
		return this;
	}


	public BaseViewHolderHelper setTextColor2(int viewId, int textColor)
	{
		TextView view = findView(viewId);
		view.setTextColor(textColor);
		return this;
	}

	public BaseViewHolderHelper setImageDrawable2(int viewId, Drawable drawable)
	{
		ImageView view = findView(viewId);
		view.setImageDrawable(drawable);
		return this;
	}

	
	public BaseViewHolderHelper setImageBitmap2(Context context,int viewId, Bitmap bitmap)
	{
		ImageView view = findView(viewId);
		view.setImageBitmap(bitmap);
		return this;
	}

	@SuppressLint("NewApi")
	public BaseViewHolderHelper setAlpha2(int viewId, float value)
	{
		// View.setAlpha exists from API 11; older versions get a zero-length AlphaAnimation whose
		// fillAfter keeps the alpha applied after it ends.
		if (Build.VERSION.SDK_INT >= 11)
		{
			findView(viewId).setAlpha(value);
		} else
		{
			AlphaAnimation alpha = new AlphaAnimation(value, value);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			findView(viewId).startAnimation(alpha);
		}
		return this;
	}

	public BaseViewHolderHelper setVisible(int viewId, boolean visible)
	{
		View view = findView(viewId);
		// false maps to GONE, so the view also gives up its layout space; setVisibility2 accepts
		// INVISIBLE or any other visibility value.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}
	
	public BaseViewHolderHelper setVisibility2(int viewId, int visibility)
	{
		View view = findView(viewId);
		view.setVisibility(visibility);
		return this;
	}

	public BaseViewHolderHelper linkify(int viewId)
	{
		TextView view = findView(viewId);
		// Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
		// current text into links.
		Linkify.addLinks(view, Linkify.ALL);
		return this;
	}

	public BaseViewHolderHelper setTypeface(int viewId, Typeface typeface)
	{
		TextView view = findView(viewId);
		view.setTypeface(typeface);
		// The subpixel flag is OR-ed into the existing paint flags so the other flags stay set.
		view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		return this;
	}

	/**
	 * Applies the same typeface and flag to each listed id; an empty id list does nothing.
	 */
	public BaseViewHolderHelper setTypefaceForViews(Typeface typeface, int... viewIds)
	{
		for (int viewId : viewIds)
		{
			TextView view = findView(viewId);
			view.setTypeface(typeface);
			view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
		return this;
	}

	public BaseViewHolderHelper setProgress2(int viewId, int progress)
	{
		ProgressBar view = findView(viewId);
		view.setProgress(progress);
		return this;
	}

	public BaseViewHolderHelper setProgressAndMax(int viewId, int progress, int max)
	{
		ProgressBar view = findView(viewId);
		// Max is set before progress because ProgressBar clamps progress to the current max; e.g.
		// progress 150 with a new max of 200 would otherwise be cut to the default max of 100.
		view.setMax(max);
		view.setProgress(progress);
		return this;
	}

	public BaseViewHolderHelper setMax2(int viewId, int max)
	{
		ProgressBar view = findView(viewId);
		view.setMax(max);
		return this;
	}

	public BaseViewHolderHelper setRating2(int viewId, float rating)
	{
		RatingBar view = findView(viewId);
		view.setRating(rating);
		return this;
	}

	public BaseViewHolderHelper setRatingAndMax(int viewId, float rating, int max)
	{
		RatingBar view = findView(viewId);
		// Max is set before the rating so the rating is applied against the new max.
		view.setMax(max);
		view.setRating(rating);
		return this;
	}

	public BaseViewHolderHelper setTag2(int viewId, Object tag)
	{
		View view = findView(viewId);
		view.setTag(tag);
		return this;
	}

	public BaseViewHolderHelper setTagWithKey(int viewId, int key, Object tag)
	{
		View view = findView(viewId);
		// The key must be an application resource id, as View.setTag(int, Object) requires.
		view.setTag(key, tag);
		return this;
	}

	public BaseViewHolderHelper setChecked2(int viewId, boolean checked)
	{
		// Any Checkable widget works here, not only CompoundButton.
		Checkable view = (Checkable) findView(viewId);
		view.setChecked(checked);
		return this;
	}

	public BaseViewHolderHelper setAdapter2(int viewId, Adapter adapter)
	{
		AdapterView view = findView(viewId);
		view.setAdapter(adapter);
		return this;
	}

	public BaseViewHolderHelper setOnClickListener2(int viewId, View.OnClickListener listener)
	{
		View view = findView(viewId);
		view.setOnClickListener(listener);
		return this;
	}

	public BaseViewHolderHelper setOnCheckedChangeListener2(int viewId, CompoundButton.OnCheckedChangeListener listener)
	{
		CompoundButton view = findView(viewId);
		view.setOnCheckedChangeListener(listener);
		return this;
	}

	public BaseViewHolderHelper setOnTouchListener2(int viewId, View.OnTouchListener listener)
	{
		View view = findView(viewId);
		view.setOnTouchListener(listener);
		return this;
	}

	public BaseViewHolderHelper setOnLongClickListener2(int viewId, View.OnLongClickListener listener)
	{
		View view = findView(viewId);
		view.setOnLongClickListener(listener);
		return this;
	}

}
