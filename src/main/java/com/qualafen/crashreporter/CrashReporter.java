package com.qualafen.crashreporter;

import android.content.Context;

import com.qualafen.crashreporter.core.CrashInfo;
import com.qualafen.crashreporter.core.XCrashWrapper;
import com.qualafen.crashreporter.core.block.BlockHandler;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.utils.DebugLog;
import com.qualafen.crashreporter.utils.DeliverUtils;
import com.qualafen.crashreporter.utils.JobManager;

import org.json.JSONObject;

/**
 * Entry point of the crash reporter: Java/native crash and ANR capture through xCrash, block
 * (jank) monitoring of the main looper, and the startup report.
 */
public class CrashReporter {

    private static final String TAG = "CrashReporter";

    /** Reports of one type sent per day at most; more are deleted. */
    static final int MAX_CRASH_COUNT = 5;
    /** Main-log lines kept with each report. */
    private static final int LOGCAT_LINES = 200;

    private static final CrashReporter sInstance = new CrashReporter();

    private Context mContext;
    private CrashReportParams mParams;
    private String mPatchVersion = "";

    public static CrashReporter getInstance() {
        return sInstance;
    }

    private CrashReporter() {
    }

    /**
     * Starts crash capture and block monitoring, then sends the reports kept from earlier runs.
     */
    public synchronized void init(Context context, CrashReportParams params) {
        mContext = context;
        mParams = params;
        XCrashWrapper.getInstance().init(context, MAX_CRASH_COUNT, LOGCAT_LINES, params);
        BlockHandler.getInstance().init(context, params.getV(), params);
        XCrashWrapper.getInstance().sendCrashReportBackground();
    }

    /**
     * Posts the startup report (process and launch-crash counts) in the background.
     */
    public void sendStartup() {
        final Context context = mContext;
        final CrashReportParams params = mParams;
        if (context == null || params == null) {
            DebugLog.e(TAG, "sendStartup before init");
            return;
        }
        JobManager.getInstance().postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashInfo launchCrash = XCrashWrapper.getInstance().getLaunchCrashCount();
                    JSONObject body = new JSONObject();
                    body.put("pname", params.getProcessName());
                    body.put("pchv", getPatchVersion());
                    body.put("javaLaunchCrash", launchCrash.javaLaunchCrashCount);
                    body.put("nativeLaunchCrash", launchCrash.nativeLaunchCrashCount);
                    body.put("time", System.currentTimeMillis());
                    boolean ok = DeliverUtils.postWithGzip(body.toString(),
                            DeliverUtils.constructUrl(context, DeliverUtils.PATH_STARTUP));
                    DebugLog.log(TAG, "startup report sent: " + ok);
                } catch (Exception e) {
                    DebugLog.e(TAG, "startup report failed: " + e);
                }
            }
        });
    }

    public String getPatchVersion() {
        return mPatchVersion;
    }

    public CrashReportParams getParams() {
        return mParams;
    }
}
