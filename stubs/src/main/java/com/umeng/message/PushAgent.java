// Stand-in for the Umeng push SDK's com.umeng.message.PushAgent (push; not served by any registry and
// not rebuilt): it counts the app starts it is told about and delivers no messages.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {

    private static PushAgent instance;
    private int appStarts;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
        appStarts++;
        Log.i("PushAgent", "onAppStart #" + appStarts);
    }
}
