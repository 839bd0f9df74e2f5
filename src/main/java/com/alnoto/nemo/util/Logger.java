package com.alnoto.nemo.util;

import android.util.Log;

import com.alnoto.nemo.AppContext;

/**
 * Log wrapper: debug and info lines are written only when AppContext.debugEnabled is set,
 * warnings and errors always.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        if (AppContext.debugEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (AppContext.debugEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
