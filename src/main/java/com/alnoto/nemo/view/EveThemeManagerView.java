/*
 * Switches a three-page ViewFlipper between empty, theme list and loading pages, based on the
 * global theme state kept in AppContext. The constructor picks the page at once. While themes are
 * still loading, it shows the loading page and starts a handler that re-checks the flag every 200
 * ms until loading ends, then shows the empty or list page. A broadcast receiver, registered and
 * unregistered on the host activity by the caller through the two public methods, makes the same
 * empty-or-list choice again whenever a list-update or delete action arrives.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.util.Logger;

public class EveThemeManagerView extends LinearLayout {
    private static final int MSG_UPDATE = 0;

    /**
     * These indexes address the flipper's children by position, so they must follow the child
     * order in the inflated layout.
     */
    private static final int EMPTY_CHILD = 0;
    private static final int LIST_CHILD = 1;
    private static final int LOADING_CHILD = 2;

    private ViewFlipper viewFlipper;
    private EveThemeGridView themeGridView;
    private EveBaseActivity activity = null;

    public EveThemeManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast throws ClassCastException unless the view is created with an EveBaseActivity
        // context; the activity is kept for registering and unregistering the receiver.
        activity = (EveBaseActivity)context;
        View rootView = View.inflate(context, R.layout.eve_theme_manager_view, this);
        viewFlipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipper);
        themeGridView = (EveThemeGridView)rootView.findViewById(R.id.themeGridView);

        if ( AppContext.themesLoading ) {
            viewFlipper.setDisplayedChild(LOADING_CHILD);
            // The handler field is already set here, because instance initializers run right after
            // the super constructor call.
            refreshHandler.sendEmptyMessageDelayed(MSG_UPDATE, 200);
        } else  if ( AppContext.getInstance().themeList.size() == 0 ) {
            viewFlipper.setDisplayedChild(EMPTY_CHILD);
        } else {
            viewFlipper.setDisplayedChild(LIST_CHILD);
        }

    }

    public EveThemeManagerView(Context context) {
        this(context,null);
    }

    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if ( msg.what == MSG_UPDATE ) {
                // Clearing queued updates first keeps a single 200 ms polling chain alive even if
                // several messages were posted.
                removeMessages(MSG_UPDATE);
                if ( AppContext.themesLoading ) {
                    this.sendEmptyMessageDelayed(MSG_UPDATE, 200);
                } else if ( AppContext.getInstance().themeList.size() == 0 ) {
                    viewFlipper.setDisplayedChild(EMPTY_CHILD);
                } else {
                    viewFlipper.setDisplayedChild(LIST_CHILD);
                }
            }
        }
    };

    public void registerThemeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnoto.nemo.theme.listupdate");
        filter.addAction("com.alnoto.nemo.theme.delete");
        activity.registerReceiver(themeReceiver, filter);
    }

    public void unregisterThemeReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here and only logged.
            activity.unregisterReceiver(themeReceiver);
        } catch (Exception e) {
            Logger.info("EveThemeManagerView", "unRegisterReceiver exception = "+e.getLocalizedMessage());
        }
    }

    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alnoto.nemo.theme.listupdate".equals(action)
                    || "com.alnoto.nemo.theme.delete".equals(action)) {
                if ( AppContext.getInstance().themeList.size() == 0 ) {
                    viewFlipper.setDisplayedChild(EMPTY_CHILD);
                } else {
                    viewFlipper.setDisplayedChild(LIST_CHILD);
                    // cancelEvent is called only when the list page is shown, not when the list
                    // became empty.
                    themeGridView.cancelEvent();
                }
            }
        }
    };
}
