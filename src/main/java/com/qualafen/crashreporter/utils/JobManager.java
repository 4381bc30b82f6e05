/*
 * Runs posted jobs in submission order on one daemon thread shared by the whole reporter, so jobs
 * never overlap and state touched only from jobs needs no lock. Because the thread is a daemon, it
 * does not keep the JVM alive.
 */
package com.qualafen.crashreporter.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the reporter's jobs one after another on a background thread.
 */
public class JobManager {

    private static final JobManager sInstance = new JobManager();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CrashReporter-Job");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static JobManager getInstance() {
        return sInstance;
    }

    private JobManager() {
    }

    public void postRunnable(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
