/*
 * Runs Umeng SDK setup on the IntentService worker thread. start stores the caller's context
 * statically and sends an INIT intent; onHandleIntent runs initUmeng for that action only, passing
 * the channel from ChannelUtils with AppContext.DEFAULT_CHANNEL as fallback.
 */
package com.alnoto.nemo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.umeng.commonsdk.UMConfigure;
import com.alnoto.nemo.AppContext;
import com.alnoto.nemo.util.ChannelUtils;

public class InitializeService extends IntentService {
    private static final String ACTION_INIT = "com.alnoto.nemo.service.action.INIT";

    /**
     * Set only by start and read in initUmeng for the channel lookup, so the service should be
     * launched through start.
     */
    private static Context appContext;

    public InitializeService() {
        super("InitializeService");
    }

    public static void start(Context context) {
        appContext=context;
        Intent intent = new Intent(context, InitializeService.class);
        intent.setAction(ACTION_INIT);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INIT.equals(action)) {
                initUmeng();
            }
        }
    }

    private void initUmeng() {
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", ChannelUtils.getChannelOrDefault(appContext, AppContext.DEFAULT_CHANNEL), UMConfigure.DEVICE_TYPE_PHONE,"YOUR_UMENG_PUSH_SECRET");
    }
}
