/*
 * Stand-in for AppLog's GameReportHelper (ByteDance's analytics SDK, not available here): turns
 * the game events the SDK reports into AppLog events, which are logged, not sent.
 */
package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", method);
            params.put("is_success", isSuccess);
        } catch (JSONException ignore) {
        }
        AppLog.onEvent("register", params);
    }

    public static void onEventLogin(String method, boolean isSuccess) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", method);
            params.put("is_success", isSuccess);
        } catch (JSONException ignore) {
        }
        AppLog.onEvent("log_in", params);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
        JSONObject params = new JSONObject();
        try {
            params.put("content_type", type);
            params.put("content_name", name);
            params.put("content_id", id);
            params.put("content_num", num);
            params.put("payment_channel", channel);
            params.put("currency", currency);
            params.put("is_success", isSuccess);
            params.put("currency_amount", amount);
        } catch (JSONException ignore) {
        }
        AppLog.onEvent("purchase", params);
    }
}
