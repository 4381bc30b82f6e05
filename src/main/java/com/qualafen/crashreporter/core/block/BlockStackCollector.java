/*
 * Keeps the most recent stack trace of one given thread, taken each time the base collector calls
 * doCollect, along with the wall-clock time it was taken. The string and the time are written and
 * read under the object's lock, so a reader always gets a matching pair. getStackString serves log
 * output and getBlockJson builds the JSON body of a block report.
 */
package com.qualafen.crashreporter.core.block;

import android.content.Context;

import com.qualafen.crashreporter.generic.CrashReportParams;

import org.json.JSONObject;

/**
 * Samples the watched (main) thread's stack while a long message runs; a block report carries the
 * latest sample.
 */
final class BlockStackCollector extends AbstractStackCollector {

    private final Context mContext;
    private final String mVersion;
    private final Thread mThread;
    private final CrashReportParams mParams;

    private String mStack;
    private long mStackTime;

    BlockStackCollector(Context context, String version, Thread thread, CrashReportParams params, ISamplerStrategy strategy) {
        super(0);
        mContext = context;
        mVersion = version;
        mThread = thread;
        mParams = params;
        setSamplerStrategy(strategy);
    }

    @Override
    void doCollect() {
        StringBuilder sb = new StringBuilder();
        // Each frame becomes an "at ..." line; the string is built outside the lock, so the lock
        // is held only for the two field writes.
        for (StackTraceElement element : mThread.getStackTrace()) {
            sb.append("at ").append(element.toString()).append('\n');
        }
        synchronized (this) {
            mStack = sb.toString();
            mStackTime = System.currentTimeMillis();
        }
    }

    /**
     * The latest sampled stack, "" before the first sample.
     */
    synchronized String getStackString() {
        return mStack == null ? "" : mStack;
    }

    /**
     * The block report's body, or null when no stack was sampled.
     */
    synchronized JSONObject getBlockJson() {
        // Null rather than an empty body tells the caller that no sample exists yet.
        if (mStack == null) return null;
        try {
            JSONObject json = new JSONObject();
            json.put("v", mVersion);
            json.put("pkg", mContext.getPackageName());
            json.put("pname", mParams.getProcessName());
            json.put("tname", mThread.getName());
            json.put("stime", mStackTime);
            json.put("stack", mStack);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
