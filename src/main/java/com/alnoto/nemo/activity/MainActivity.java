package com.alnoto.nemo.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ColorRingOrder;
import com.alnoto.nemo.service.NotificationService;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.util.PrefStore;

/**
 * The main screen: a tab host of the rings (online categories), the online portal, uploading and
 * "more" screens. AppContext.originTab, when set, picks the tab it opens on.
 */
public class MainActivity extends TabActivity {

    private static final String TAG = "MainActivity";

    public static final String EXTRA_NOTIFICATION_ID = NotificationService.EXTRA_NOTIFICATION_ID;
    public static final String OPEN_CRBT = NotificationService.OPEN_CRBT;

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
        TabHost host = getTabHost();
        addTab(host, "ring", R.string.tab_ring_ring, MainOnlineRingActivity1.class);
        addTab(host, "online", R.string.tab_online_ring, WebViewActivity.class);
        addTab(host, "upload", R.string.menu_upload2, EveUploadMsuicActivity.class);
        addTab(host, "more", R.string.tab_more, MoreActivity.class);
        handleIntent(getIntent());
    }

    private void addTab(TabHost host, String tag, int labelRes, Class<? extends Activity> screen) {
        host.addTab(host.newTabSpec(tag).setIndicator(getString(labelRes))
                .setContent(new Intent(this, screen)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        TabHost host = getTabHost();
        if (AppContext.originTab >= 0 && AppContext.originTab < host.getTabWidget().getTabCount()) {
            host.setCurrentTab(AppContext.originTab);
        }
        AppContext.originTab = -1;
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            Logger.info(TAG, "opened from notification " + intent.getLongExtra(EXTRA_NOTIFICATION_ID, 0));
        }
        if (intent.getBooleanExtra(OPEN_CRBT, false)) {
            new ColorRingOrder().openCrbt(this, new PrefStore(this).getString("cuAccess_token", null));
        }
    }
}
