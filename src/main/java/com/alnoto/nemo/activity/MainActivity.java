package com.alnoto.nemo.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.service.NotificationService;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;

/**
 * The main screen: hosts, as tabs, the rings, the online categories, the online portal, uploading and
 * "more" screens, each a child activity of this group (so their getParent() is this screen).
 * AppContext.originTab, when set, picks the tab it shows.
 */
public class MainActivity extends ActivityGroup {

    private static final String TAG = "MainActivity";

    public static final String EXTRA_NOTIFICATION_ID = NotificationService.EXTRA_NOTIFICATION_ID;
    public static final String OPEN_CRBT = NotificationService.OPEN_CRBT;

    private static final String[] TAB_TAGS = {"ring", "online", "portal", "upload", "more"};
    private static final int[] TAB_LABELS = {R.string.tab_ring_ring, R.string.tab_online_ring,
            R.string.tab_portal, R.string.menu_upload2, R.string.tab_more};
    private static final Class<?>[] TAB_SCREENS = {MainOnlineRingActivity1.class, MainOnlineRingActivity.class,
            WebViewActivity.class, EveUploadMsuicActivity.class, MoreActivity.class};

    private FrameLayout content;
    private LinearLayout tabBar;
    private int currentTab = -1;

    public static void start(Activity activity) {
        activity.startActivity(createIntent(activity, null));
    }

    /** opens the main screen with the boolean extra "tag" set, on the tab AppContext.originTab names */
    public static void startWithTag(Activity activity, String tag) {
        activity.startActivity(createIntent(activity, tag));
    }

    public static Intent createIntent(Context context, String tag) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (tag != null) {
            intent.putExtra(tag, true);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = new LinearLayout(this);
        for (int i = 0; i < TAB_TAGS.length; i++) {
            final int index = i;
            TextView tab = new TextView(this);
            tab.setText(TAB_LABELS[i]);
            tab.setGravity(Gravity.CENTER);
            int pad = (int) AppContext.dpToPx(10);
            tab.setPadding(0, pad, 0, pad);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentTab(index);
                }
            });
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (AppContext.originTab >= 0 && AppContext.originTab < TAB_TAGS.length) {
            setCurrentTab(AppContext.originTab);
        } else if (currentTab < 0) {
            setCurrentTab(0);
        }
        AppContext.originTab = -1;
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            Logger.info(TAG, "opened from notification " + intent.getLongExtra(EXTRA_NOTIFICATION_ID, 0));
        }
        if (intent.getBooleanExtra(OPEN_CRBT, false)) {
            new ColorRingOrder().openCrbt(this, new PrefStore(this).getString("cuAccess_token", null));
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /** shows the screen of a tab, started the first time */
    public void setCurrentTab(int index) {
        Window window = getLocalActivityManager().startActivity(TAB_TAGS[index], new Intent(this, TAB_SCREENS[index]));
        View screen = window.getDecorView();
        content.removeAllViews();
        if (screen.getParent() != null) {
            ((ViewGroup) screen.getParent()).removeView(screen);
        }
        content.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setSelected(i == index);
        }
        currentTab = index;
    }
}
