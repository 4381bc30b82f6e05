// Stand-in for MobSDK (com.mob.MobSDK), which is not served here: init keeps the app's context,
// key and secret for the Mob services.
package com.mob;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class MobSDK {
    private static Context context;
    private static String appKey;
    private static String appSecret;

    public static void init(Context ctx, String key, String secret) {
        context = ctx.getApplicationContext();
        appKey = key;
        appSecret = secret;
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            Log.w("MobSDK", "app key or secret is empty");
        }
    }

    private MobSDK() {
    }
}
