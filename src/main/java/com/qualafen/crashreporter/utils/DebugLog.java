/*
 * Thin wrappers over android.util.Log at the debug, error and info levels; String.valueOf passes a
 * null message on as the text "null".
 */
package com.qualafen.crashreporter.utils;

import android.util.Log;

/**
 * The crash reporter's log.
 */
public class DebugLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
