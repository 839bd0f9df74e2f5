/*
 * Abstract contract for a contextual action mode. Subclasses supply the title, subtitle, menu,
 * custom view and finishing, while the base class keeps a mode type, an arbitrary tag and a
 * start/finish listener. ActionModeCallback is the menu-facing interface for create, prepare, item
 * click and destroy. ActionModeListener receives start and finish notifications, and the code here
 * calls neither interface, so subclasses decide when they fire.
 */
package com.alnoto.nemo.widget;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionModeBase {
	public static final int TYPE_PRIMARY=1;
	public static final int TYPE_SECONDARY=2;
	/**
	 * Defaults to TYPE_SECONDARY. setMode stores any int without checking it against the two
	 * constants.
	 */
	protected int mode=TYPE_SECONDARY;
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	/**
	 * Opaque caller data that is only stored and returned, never read here.
	 */
	private Object tag;
	public abstract void setCustomView(View view);
	
	public abstract void invalidate();

	public abstract MenuInflater getMenuInflater2();
	
	public abstract void setTitle2(CharSequence title);

	public abstract void setTitleResource(int resId);

	public abstract void setSubtitle(CharSequence subtitle);

	public abstract void setSubtitleResource(int resId);
	
	public abstract void finish2();
	
	public abstract void setContentDescription(CharSequence description);

	public abstract Menu getMenu();

	public abstract void setCustomViewResource(int resId);

	public abstract CharSequence getTitle2();

	public abstract CharSequence getSubtitle();

	public abstract View getCustomView();
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}

	/**
	 * Set through setCallback and left to subclasses to invoke. A later call replaces the earlier
	 * listener instead of adding another.
	 */
	protected ActionModeListener callback;
	
	public interface ActionModeListener {
		public void onStart(ActionModeBase mode);
		public void onFinish(ActionModeBase mode);
	}
	
	public interface ActionModeCallback{

		boolean onCreate(ActionModeBase mode, Menu menu);

		boolean onPrepare(ActionModeBase mode, Menu menu);

		boolean onItemClicked(ActionModeBase mode, MenuItem item);

		void onDestroy(ActionModeBase mode);
		
	}
	public void setCallback(ActionModeListener listener) {
		callback = listener;
	}
}
