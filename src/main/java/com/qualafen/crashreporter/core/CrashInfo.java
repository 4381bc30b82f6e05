package com.qualafen.crashreporter.core;

/**
 * Launch-crash counts: crashes of the main process within 10 s of start, kept across runs until
 * cleared, and how often the app cleared them after such crashes.
 */
public class CrashInfo {

    public final int javaLaunchCrashCount;
    public final int nativeLaunchCrashCount;
    public final int crashClearCount;

    public CrashInfo(int javaLaunchCrashCount, int nativeLaunchCrashCount, int crashClearCount) {
        this.javaLaunchCrashCount = javaLaunchCrashCount;
        this.nativeLaunchCrashCount = nativeLaunchCrashCount;
        this.crashClearCount = crashClearCount;
    }
}
