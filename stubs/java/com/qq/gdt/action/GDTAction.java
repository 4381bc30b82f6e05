/*
 * Stand-in for GDTAction (Tencent's ad-conversion reporting SDK, not available here): keeps the
 * user action set given to init and logs the actions; nothing is sent anywhere.
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class GDTAction {
    private static final String TAG = "GDTAction";
    private static String userActionSetId;
    private static String channelId;

    public static void init(Context context, String actionSetId, String appSecretKey, String channel) {
        userActionSetId = actionSetId;
        channelId = channel;
        Log.i(TAG, "init userActionSetId=" + actionSetId + " channelId=" + channel
                + " package=" + context.getPackageName()
                + (appSecretKey == null || appSecretKey.isEmpty() ? " (no secret key)" : ""));
    }

    public static void logAction(String actionType) {
        logAction(actionType, null);
    }

    public static void logAction(String actionType, JSONObject actionParam) {
        if (userActionSetId == null) {
            Log.w(TAG, actionType + " before init");
            return;
        }
        Log.i(TAG, "action " + actionType + " set=" + userActionSetId + " channel=" + channelId
                + (actionParam == null ? "" : " " + actionParam));
    }
}
