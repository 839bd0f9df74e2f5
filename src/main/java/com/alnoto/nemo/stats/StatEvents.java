package com.alnoto.nemo.stats;

import android.content.Context;

import com.alnoto.nemo.util.Logger;

/**
 * Usage statistics events of the app. Each event is written to the log.
 */
public class StatEvents {

    private static final String TAG = "StatEvents";

    private static void log(Context context, String event, Object... values) {
        StringBuilder sb = new StringBuilder(event);
        for (Object v : values) {
            sb.append(' ').append(v);
        }
        Logger.info(TAG, sb.toString());
    }

    public static void onPauseStat(Context context) {
        log(context, "pause", context.getClass().getSimpleName());
    }

    public static void onResumeStat(Context context) {
        log(context, "resume", context.getClass().getSimpleName());
    }

    public static void trackShare(Context context, String platform, String id, String name, String artist) {
        log(context, "share", platform, id, name, artist);
    }

    public static void trackSetAsRing(Context context, String title, String artist, String type) {
        log(context, "set_as_ring", title, artist, type);
    }

    public static void trackAudition(Context context, String id, String category, String source) {
        log(context, "audition", id, category, source);
    }

    public static void trackEnableTheme(Context context) {
        log(context, "enable_theme");
    }

    public static void logSecondaryTab(Context context, String tab) {
        log(context, "secondary_tab_leave", tab);
    }

    public static void openSecondaryTab(Context context, String tab) {
        log(context, "secondary_tab_open", tab);
    }

    public static void trackDownloadRingtone(Context context, String id, String url, String source, String type,
                                             String result) {
        log(context, "download_ringtone", id, url, source, type, result);
    }

    public static void report(Context context, String id, String parentId, String channel, String type,
                              String result) {
        log(context, "crbt_order", id, parentId, channel, type, result);
    }

    public static void setRingboxEnabled(Context context, boolean enabled) {
        log(context, "ringbox_enabled", enabled);
    }

    public static void onPreview(Context context, String id, String from, String channel) {
        log(context, "preview", id, from, channel);
    }

    public static void onSave(Context context, String id, String category, String name, String artist) {
        log(context, "save", id, category, name, artist);
    }

    public static void onWeeklyClick(Context context, String statId) {
        log(context, "weekly_click", statId);
    }
}
