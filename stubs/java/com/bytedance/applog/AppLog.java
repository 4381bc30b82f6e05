/*
 * Stand-in for AppLog (ByteDance's analytics SDK, not available here): keeps the configuration
 * given to init and logs the events GameReportHelper reports; nothing is sent anywhere.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    private static final String TAG = "AppLog";
    private static boolean enableLog;
    private static InitConfig config;

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        Log.i(TAG, "init aid=" + initConfig.aid + " channel=" + initConfig.channel
                + " package=" + context.getPackageName());
    }

    /** Logs one event with its parameters, tagged with the configured aid (none before init). */
    static void onEvent(String event, JSONObject params) {
        String aid = config == null ? "" : config.aid;
        if (enableLog) {
            Log.d(TAG, "event " + event + " aid=" + aid + " " + params);
        } else {
            Log.i(TAG, "event " + event + " aid=" + aid);
        }
    }
}
