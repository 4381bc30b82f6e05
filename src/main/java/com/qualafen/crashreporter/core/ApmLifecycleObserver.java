/*
 * Keeps a rolling text trace of the last twenty activity and fragment lifecycle events for crash
 * reports. Each callback stamps the time, owner class and event name through record. getTrace
 * joins the entries oldest first. Both are synchronized because events and trace reads may come
 * from different threads.
 */
package com.qualafen.crashreporter.core;

import android.arch.lifecycle.LifecycleOwner;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Records the recent activity and fragment lifecycle events (a short bounded trace) for crash
 * reports.
 */
public class ApmLifecycleObserver extends FragmentManager.FragmentLifecycleCallbacks {

    /**
     * Bounds memory: the trace never holds more than this many entries.
     */
    private static final int MAX_TRACE = 20;

    private final LinkedList<String> mTrace = new LinkedList<>();
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized record.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Not an override; these owner-level events are recorded only when the lifecycle source calls
     * them.
     */
    public void onCreate(LifecycleOwner owner) {
        record(owner, "onCreate");
    }

    public void onStart(LifecycleOwner owner) {
        record(owner, "onStart");
    }

    public void onResume(LifecycleOwner owner) {
        record(owner, "onResume");
    }

    public void onPause(LifecycleOwner owner) {
        record(owner, "onPause");
    }

    public void onStop(LifecycleOwner owner) {
        record(owner, "onStop");
    }

    public void onDestroy(LifecycleOwner owner) {
        record(owner, "onDestroy");
    }

    /**
     * Only created, resumed, paused and destroyed fragment events are recorded.
     */
    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        record(f, "onFragmentCreated");
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        record(f, "onFragmentResumed");
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        record(f, "onFragmentPaused");
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        record(f, "onFragmentDestroyed");
    }

    /**
     * The trace, oldest first, one event a line.
     */
    public synchronized String getTrace() {
        StringBuilder sb = new StringBuilder();
        for (String line : mTrace) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Appends, then drops the oldest entry when over the limit; e.g. the 21st event removes the
     * first, so the size stays 20.
     */
    private synchronized void record(Object owner, String event) {
        mTrace.add(mTimeFormat.format(new Date()) + " " + owner.getClass().getName() + " " + event);
        if (mTrace.size() > MAX_TRACE) {
            mTrace.removeFirst();
        }
    }
}
