/*
 * Tells whether the device's active network is connected and is Wi-Fi or Ethernet. It answers
 * false for a null context, a missing connectivity service, no active network, or any exception.
 */
package com.qualafen.crashreporter.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * True when the active network is a connected Wi-Fi or Ethernet one.
     */
    public static boolean isWifiOrEthernetOn(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return false;
            // Other types, e.g. mobile data, give false even when connected.
            return info.getType() == ConnectivityManager.TYPE_WIFI
                    || info.getType() == ConnectivityManager.TYPE_ETHERNET;
        } catch (Exception e) {
            return false;
        }
    }
}
