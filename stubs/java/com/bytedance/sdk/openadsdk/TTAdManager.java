// Stand-in for the ad SDK's manager (com.bytedance.sdk.openadsdk.TTAdManager): makes ad loaders and
// asks for the phone-state permission the SDK wants.
package com.bytedance.sdk.openadsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class TTAdManager {
    /** The app's config given to TTAdSdk.init. */
    final TTAdConfig config;

    TTAdManager(TTAdConfig config) {
        this.config = config;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }

    /** Asks for READ_PHONE_STATE when an activity is given and it is not granted yet. */
    public void requestPermissionIfNecessary(Context context) {
        if (context instanceof Activity && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0x7ad);
        }
    }
}
