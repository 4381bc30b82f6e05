package com.bralatia.lianlian.iqiyi.utils;

import android.util.Log;

/**
 * The app's log: d for traces, e for errors; a null message is logged as "null".
 */
public class QiyiLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
