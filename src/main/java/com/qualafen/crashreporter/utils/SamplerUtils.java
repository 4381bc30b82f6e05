/*
 * Copies the lifecycle trace held by the app session monitor into a report's app-data JSON under
 * the key LifecycleTrace.
 */
package com.qualafen.crashreporter.utils;

import com.qualafen.crashreporter.core.block.AppSessionMonitor;

import org.json.JSONObject;

public class SamplerUtils {

    private static final String KEY_LIFECYCLE_TRACE = "LifecycleTrace";

    /**
     * Puts the recent activity/fragment lifecycle trace into the report's app data.
     */
    public static void insertLifeCycleTrace(JSONObject appData) {
        if (appData == null) return;
        try {
            String trace = AppSessionMonitor.getInstance().getApmLifecycleObserver().getTrace();
            // An empty trace adds no key; any exception, e.g. from a null trace, is caught and
            // printed, and appData is left as it was.
            if (trace.length() > 0) {
                appData.put(KEY_LIFECYCLE_TRACE, trace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
