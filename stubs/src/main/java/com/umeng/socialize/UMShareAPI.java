// Stand-in for the Umeng share SDK's com.umeng.socialize.UMShareAPI (platform sign-in; not served by
// any registry and not rebuilt): no platform account is reached, so getPlatformInfo completes
// with no user data and the app goes on to share through Android's share intent.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;

public class UMShareAPI {

    public static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_GET_PROFILE, new HashMap<String, String>());
            }
        });
    }

    /** results of a platform's sign-in screen; none is ever started here */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
