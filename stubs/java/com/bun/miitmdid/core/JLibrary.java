/*
 * Stand-in for the MSA OAID SDK's JLibrary (China's device-id alliance SDK, not available here):
 * the real one loads the SDK's native part; this one keeps the application context.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    static Context appContext;

    public static void InitEntry(Context context) {
        appContext = context.getApplicationContext();
    }
}
