// Stand-in for the ad SDK's entry point (com.bytedance.sdk.openadsdk), which is not served here:
// init keeps the config and one ad manager for the process.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static TTAdManager manager;

    public static synchronized TTAdManager init(Context context, TTAdConfig config) {
        if (manager == null) {
            manager = new TTAdManager(config);
        }
        return manager;
    }

    /** The manager made by init, or null before it. */
    public static synchronized TTAdManager getAdManager() {
        return manager;
    }

    private TTAdSdk() {
    }
}
