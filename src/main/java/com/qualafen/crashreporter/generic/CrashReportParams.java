/*
 * Holds the reporter's configuration: package-private fields filled by CrashReportParamsBuilder,
 * private fields with fixed defaults, and read-only getters. The process name alone is computed,
 * on the first request, and then cached.
 */
package com.qualafen.crashreporter.generic;

import android.app.Application;
import android.os.Build;

import com.qualafen.crashreporter.utils.CommonUtils;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Settings of the crash reporter, made by {@link CrashReportParamsBuilder}. Values without a setter
 * keep the defaults below.
 */
public class CrashReportParams {

    /**
     * Package-visible so the builder's setters can write them; each string setter turns null into
     * an empty string.
     */
    String v = "";
    String appId = "";
    String pf = "";
    String p = "";
    String p1 = "";
    boolean anrEnable = false;
    boolean raiseSignal = false;

    /**
     * Cached by getProcessName; null means it has not been looked up yet.
     */
    private String processName;

    private ICrashCallback callback = null;
    private String crpo = "";
    private String crplg = "";
    private String crplgv = "";
    private String buildVersion = "";
    private String qyid = "";

    /**
     * Private with no setter, so these keep the values set here.
     */
    private boolean dumpMap = true;
    private boolean dumpOtherNativeThreads = false;
    private int dumpOtherNativeThreadsLimit = 0;
    private String[] dumpOtherNativeThreadsWhitelist = null;

    /** Block monitoring: on, 500 ms / 1000 ms thresholds, 10 uploads a day, nobody whitelisted. */
    private int blockSwitch = 1;
    private int blockThreshold = 500;
    private int blockThresholdHigh = 1000;
    private int blockMaxcountDay = 10;
    private String blockPostWhitelist = "{\"qyid\":[]}";
    private boolean selfManageLooperPrinter = false;

    CrashReportParams() {
    }

    public String getV() {
        return v;
    }

    public String getAppId() {
        return appId;
    }

    public String getPf() {
        return pf;
    }

    public String getP() {
        return p;
    }

    public String getP1() {
        return p1;
    }

    public boolean isAnrEnable() {
        return anrEnable;
    }

    public boolean isRaiseSignal() {
        return raiseSignal;
    }

    /**
     * The name of the process this runs in.
     */
    public String getProcessName() {
        // Looked up once; the result, even an empty one, is kept, so later calls return without a
        // system call or file read.
        if (processName == null) {
            // From API 28 Application.getProcessName() gives the name directly; older releases
            // read it from /proc/self/cmdline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                InputStream in = null;
                try {
                    in = new FileInputStream("/proc/self/cmdline");
                    // trim also strips the trailing NUL bytes of cmdline, since it removes every
                    // leading and trailing char at or below a space.
                    processName = CommonUtils.inputStreamToString(in).trim();
                } catch (Exception e) {
                    // A read failure leaves an empty name, which is cached like any other, so the
                    // read is not retried.
                    processName = "";
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Any null result becomes "", so callers never see null and the lookup is not
            // repeated.
            if (processName == null) processName = "";
        }
        return processName;
    }

    public ICrashCallback getCallback() {
        return callback;
    }

    public String getCrpo() {
        return crpo;
    }

    public String getCrplg() {
        return crplg;
    }

    public String getCrplgv() {
        return crplgv;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public String getQyid() {
        return qyid;
    }

    public boolean getDumpMap() {
        return dumpMap;
    }

    public boolean getDumpOtherNativeThreads() {
        return dumpOtherNativeThreads;
    }

    public int getDumpOtherNativeThreadsLimit() {
        return dumpOtherNativeThreadsLimit;
    }

    public String[] getDumpOtherNativeThreadsWhitelist() {
        return dumpOtherNativeThreadsWhitelist;
    }

    public int getBlockSwitch() {
        return blockSwitch;
    }

    public int getBlockThreshold() {
        return blockThreshold;
    }

    public int getBlockThresholdHigh() {
        return blockThresholdHigh;
    }

    public int getBlockMaxcountDay() {
        return blockMaxcountDay;
    }

    public String getBlockPostWhitelist() {
        return blockPostWhitelist;
    }

    public boolean isSelfManageLooperPrinter() {
        return selfManageLooperPrinter;
    }
}
