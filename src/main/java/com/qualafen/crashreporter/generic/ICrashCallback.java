package com.qualafen.crashreporter.generic;

import org.json.JSONObject;

/**
 * Lets the host app add its own data to a crash report. crashType is 3 for a Java crash and 1 for
 * a native crash.
 */
public interface ICrashCallback {

    /**
     * Extra values for the report's AppData; null adds nothing.
     */
    JSONObject getAppData(String processName, boolean emergency, int crashType);

    /**
     * Told of a fresh crash before its report is sent.
     */
    void onCrash(JSONObject crashData, int crashType, String extra);
}
