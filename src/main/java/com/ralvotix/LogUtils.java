/*
 * Writes log lines to Logcat and appends the same lines to a text file on external storage. d logs
 * only while isLogDebug is on; i, e and v always log. init must set the context first; until then
 * writeToFile fails on getPackageName, the exception is swallowed and the line reaches only
 * Logcat.
 */
package com.ralvotix;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils{
    private static final String TAG = "llxq-base";
    static Context context;
    static Boolean isLogDebug = false;
    /**
     * Captured once when the class loads and used for the file name, so all lines from one process
     * run go to a single file named in yyyy-MM-dd-HH-mm-ss form.
     */
    static long currentTimeMillis = System.currentTimeMillis();

    public static void init(Context context) {
        LogUtils.context = context;
    }

    public static void d(String message) {
        d(TAG, message);
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void v(String message) {
        v(TAG, message);
    }

    /**
     * Synchronized so that concurrent writers do not interleave lines in the file. Each call opens
     * the file in append mode, writes one line and closes it. Any exception is dropped, so logging
     * never throws to the caller.
     */
    synchronized static void writeToFile(String msg) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            Date date = new Date(currentTimeMillis);
            String logFilePath = Environment.getExternalStorageDirectory() + "/llxq/log/" + context.getPackageName() + "/" + sdf.format(date) + ".txt";
            File file = new File(logFilePath);
            // Creates the directory path on first use; mkdirs does nothing when the directories
            // already exist.
            file.getParentFile().mkdirs();
            Date nowtime = new Date(System.currentTimeMillis());
            FileOutputStream outputStream = new FileOutputStream(file, true);
            try {
                // Each line is prefixed with the current time, in the same format as the file
                // name, and ends with CRLF.
                outputStream.write((sdf.format(nowtime) + " " + msg + "\r\n").getBytes());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
        }
    }

    public static Boolean isLogDebug() {
        return isLogDebug;
    }

    public static void setIsLogDebug(boolean isLogDebug) {
        LogUtils.isLogDebug = isLogDebug;
    }

    /**
     * The TAG parameter shadows the class constant; the one-argument overloads pass that constant
     * in.
     */
    public static void d(String TAG, String message) {
        if (isLogDebug) {
            String info = TAG + "(D): " + message;
            writeToFile(info);
            Log.d(TAG, message);
        }
    }

    public static void i(String TAG, String message) {
        String info = TAG + "(I): " + message;
        writeToFile(info);
        Log.i(TAG, message);
    }

    public static void e(String TAG, String message) {
        String info = TAG + "(E): " + message;
        writeToFile(info);
        Log.e(TAG, message);
    }

    public static void v(String TAG, String message) {
        String info = TAG + "(V): " + message;
        writeToFile(info);
        Log.v(TAG, message);
    }
}
