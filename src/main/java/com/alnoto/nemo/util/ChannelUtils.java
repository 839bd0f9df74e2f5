package com.alnoto.nemo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The distribution channel, from the manifest meta-data UMENG_CHANNEL.
 */
public class ChannelUtils {

    public static final String CHANNEL_KEY = "UMENG_CHANNEL";

    public static String getChannelOrDefault(Context context, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                Object value = meta.get(CHANNEL_KEY);
                if (value != null && value.toString().length() > 0) {
                    return value.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ChannelUtils", "no package info: " + e.getMessage());
        }
        return def;
    }
}
