package com.alnoto.nemo.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alnoto.nemo.service.EveDownloadService;

/**
 * The kind of the active network: Wi-Fi, or a carrier WAP access point (which needs the WAP proxy).
 */
public class ApnSwitcher {

    public static boolean isWifiConnected() {
        NetworkInfo info = EveDownloadService.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWapNetwork() {
        NetworkInfo info = EveDownloadService.getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        String apn = info.getExtraInfo();
        return apn != null && apn.toLowerCase().endsWith("wap");
    }
}
