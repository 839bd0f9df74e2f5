package com.alnoto.nemo;

import android.app.Application;
import android.content.Context;

/**
 * The application object and the hub that the rest of the app reaches through static calls.
 */
public class AppContext extends Application {

    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
