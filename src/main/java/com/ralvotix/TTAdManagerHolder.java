/*
 * Initializes the TTAdSdk at most once per process under a class lock, then serves its manager;
 * get must come after init, or it throws.
 */
package com.ralvotix;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Starts the ad SDK once per process with the app's config and hands out its manager.
 */
public class TTAdManagerHolder {
    private static boolean sInit;

    public static TTAdManager get() {
        if (!sInit) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static synchronized void init(Context context) {
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context));
            // Set only after TTAdSdk.init returns, so an init that throws leaves the flag false
            // and a later call tries again.
            sInit = true;
        }
    }

    private static TTAdConfig buildConfig(Context context) {
        // Sets the app id, uses the app's label loaded through the package manager as its name,
        // and takes debug mode from LogUtils.isLogDebug().
        return new TTAdConfig.Builder()
                .appId("YOUR_AD_APP_ID")
                .appName(String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())))
                .debug(LogUtils.isLogDebug())
                .build();
    }
}
