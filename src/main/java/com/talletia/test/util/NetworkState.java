package com.talletia.test.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkState {
    public static boolean networkConnected(Context ctx) {

        if (ctx != null) {
            ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkCapabilities mNetworkCapabilities = conn.getNetworkCapabilities(conn.getActiveNetwork());
                    if (mNetworkCapabilities != null) {
                        return mNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    }
                } else {
                    if (info != null) {
                        return info.isConnected();
                    }
                }
            } else {
                if (info != null) {
                    return info.isConnected();
                }
            }
        }
        return false;
    }
}
