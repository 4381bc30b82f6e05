/*
 * Lazily creates one shared handler thread and hands out a handler on its looper, starting a fresh
 * thread if the previous one has died.
 */
package com.qualafen.crashreporter.core.block;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The reporter's timer thread, for delayed work off the main thread.
 */
final class HandlerThreadFactory {

    private static HandlerThread sTimerThread;
    private static Handler sTimerHandler;

    static synchronized Handler getTimerThreadHandler() {
        // The class lock on this method keeps two callers from each starting a thread.
        if (sTimerHandler == null || !sTimerThread.isAlive()) {
            sTimerThread = new HandlerThread("CrashReporter-Timer");
            sTimerThread.start();
            sTimerHandler = new Handler(sTimerThread.getLooper());
        }
        return sTimerHandler;
    }

    private HandlerThreadFactory() {
    }
}
