/*
 * Inflates the about layout into this linear layout and sets its version text to the app name
 * resource, a newline, then the app version, all read once at construction.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;

public class EveAboutView extends LinearLayout {

	private EveBaseActivity activity;

	public EveAboutView(Context context) {
		this(context,null);
	}

	public EveAboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires an EveBaseActivity context, for example inflation from that activity's
		// layout; any other context throws ClassCastException.
		activity = (EveBaseActivity) context;

		View layout = inflate(context, R.layout.eve_about_view, this);
		TextView versionView = (TextView)layout.findViewById(R.id.versionView);
		versionView.setText(activity.getString(R.string.nemo_name) + 
				"\n" + AppContext.getInstance().getAppVersion());
	}
}
