/*
 * Wraps the xcrash library so that Java crashes, native crashes and ANRs are captured, reported
 * and counted. init configures xcrash to write tombstones under the app's files directory and to
 * route every capture into crashCallback. crashCallback parses the tombstone, counts launch
 * crashes, asks the host callback for extra data under timeouts, and then either uploads at once
 * or appends extra sections to the tombstone. sendCrashReportBackground later walks the stored
 * tombstones on a worker thread under sendLock, filters them, rebuilds JSON through keyMap and
 * uploads them. Per-type counters live in CrashInfoManager, and init must run before every other
 * call.
 */
package com.qualafen.crashreporter.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.bean.AnrStatistics;
import com.qualafen.crashreporter.bean.NativeCrashStatistics;
import com.qualafen.crashreporter.core.block.BlockHandler;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.generic.ICrashCallback;
import com.qualafen.crashreporter.utils.CommonUtils;
import com.qualafen.crashreporter.utils.DeliverUtils;
import com.qualafen.crashreporter.utils.NetworkUtil;
import com.qualafen.crashreporter.utils.SamplerUtils;
import com.qualafen.crashreporter.utils.Utility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import xcrash.TombstoneManager;
import xcrash.TombstoneParser;
import xcrash.XCrash;

/**
 * A single process-wide instance is reached through getInstance, and it keeps the Context passed
 * to init; the annotation silences the lint warning about a static field holding a Context.
 */
@SuppressLint("StaticFieldLeak")
public final class XCrashWrapper {
    private final String TAG = "xcrash.wrapper";

    /**
     * 500 * 1024 = 512000 characters; callback values of this length or longer are dropped instead
     * of being merged into AppData or appended to a tombstone.
     */
    private static final int APPDATA_MAX_LEN = 500 * 1024;
    /**
     * Set by init to the files directory plus "/app/crash"; holds the tombstones and the last-sent
     * copies named below.
     */
    private String logDir;
    /**
     * Per-type cap compared against the persisted counters: once a type's count reaches it, new
     * tombstones of that type are deleted unsent. It also caps xcrash's per-type file count at
     * min(maxCount, 2).
     */
    private int maxCount;

    /**
     * File names under logDir; each successful upload copies its tombstone to one of these,
     * overwriting the previous copy, and getLastCrashFileName prefers them.
     */
    private static final String LAST_JAVA_CRASH_NAME = "java_crash_last";
    private static final String LAST_NATIVE_CRASH_NAME = "native_crash_last";
    private static final String LAST_ANR_NAME = "anr_last";

    /**
     * Section keys appended to a tombstone at crash time. sendCrashReport reads the url__ ones
     * back through getMapValue, while map2json strips the section__ prefix and turns the rest into
     * top-level JSON fields.
     */
    private static final String keyCrpo           = "url__crpo";
    private static final String keyCrplg          = "url__crplg";
    private static final String keyCrplgv         = "url__crplgv";
    private static final String keyPchv         = "url__pchv";
    private static final String keyBuildTime      = "section__BuildTime";
    private static final String keyTotalDisk      = "section__TotalDisk";
    private static final String keyUsedDisk       = "section__UsedDisk";
    private static final String keyTotalSdcard    = "section__TotalSdcard";
    private static final String keyUsedSdcard     = "section__UsedSdcard";
    /**
     * crashCallback stores a parse failure's stack trace under this key; sendCrashReport writes
     * the same literal name into AppData.
     */
    private static final String keyParserException = "ParserEx";

    private Context ctx;
    private CrashReportParams params;

    /**
     * Name of the process this reporter runs in, taken from params; the launch-crash counters only
     * grow when it equals the package name.
     */
    private String processName;
    /**
     * Wall-clock milliseconds at init. Crashes within 10 s of it count as launch crashes, and
     * native crashes within 60 s may be uploaded at once.
     */
    private long startTime;

    /**
     * Set only at the end of init; both upload paths return early while it is false.
     */
    private boolean inited = false;

    private XCrashWrapper() {
    }

    private static final XCrashWrapper instance = new XCrashWrapper();

    public static XCrashWrapper getInstance() {
        return instance;
    }

    /**
     * Host hooks supplied through params; when null, every getAppData and onCrash step is skipped.
     */
    private ICrashCallback callback;
    /**
     * Runs the host callbacks so that the crash path waits at most 2.5 s or 1.5 s for them instead
     * of blocking on a hung callback.
     */
    private ExecutorService executorService;
    /** Held for a whole upload pass, so two passes don't send, delete and count the same files. */
    private final Object sendLock = new Object();

    /**
     * Must run before any other method, since they rely on ctx, params, logDir and
     * executorService. Java and native rethrow follow params.isRaiseSignal, while ANR always
     * rethrows. Each type keeps at most min(maxCount, 2) xcrash logs: maxCount 5 gives 2, maxCount
     * 1 gives 1.
     */
    public void init(Context ctx, int maxCount, int logcatLines, CrashReportParams params) {
        this.ctx = ctx;
        this.maxCount = maxCount;
        this.params = params;
        this.processName = params.getProcessName();
        this.callback = params.getCallback();
        startTime = new Date().getTime();
        logDir = ctx.getFilesDir() + "/app/crash";
        // A timed-out task that ignores interruption keeps its thread, so a second thread lets the
        // next callback still start.
        executorService = Executors.newFixedThreadPool(2);

        // Pointed at the same directory before xcrash can fire, since every callback reads its
        // counters.
        CrashInfoManager.getInstance().init(logDir);

        // All three handlers forward to crashCallback, tagged with their crash type.
        final XCrash.InitParameters initParameters = new XCrash.InitParameters()
                .setAppVersion(params.getV())
                .setLogDir(logDir)
                .setLogFileMaintainDelayMs(0)
                .setPlaceholderCountMax(6)
                .setPlaceholderSizeKb(128)
                .setJavaRethrow(params.isRaiseSignal())
                .setJavaLogCountMax(maxCount > 2 ? 2 : maxCount)
                .setJavaLogcatSystemLines(50)
                .setJavaLogcatEventsLines(50)
                .setJavaLogcatMainLines(logcatLines)
                .setJavaDumpAllThreads(false)
                .setJavaCallback(new xcrash.ICrashCallback() {
                    @Override
                    public void onCrash(String logPath, String emergency) {
                        javaCrashCallback(logPath, emergency);
                    }
                })
                .setNativeRethrow(params.isRaiseSignal())
                .setNativeLogCountMax(maxCount > 2 ? 2 : maxCount)
                .setNativeLogcatSystemLines(50)
                .setNativeLogcatEventsLines(50)
                .setNativeLogcatMainLines(logcatLines)
                .setNativeDumpFds(true)
                .setNativeDumpMap(params.getDumpMap())
                .setNativeDumpAllThreads(params.getDumpOtherNativeThreads())
                .setNativeDumpAllThreadsCountMax(params.getDumpOtherNativeThreadsLimit())
                .setNativeDumpAllThreadsWhiteList(params.getDumpOtherNativeThreadsWhitelist())
                .setNativeCallback(new xcrash.ICrashCallback() {
                    @Override
                    public void onCrash(String logPath, String emergency) {
                        nativeCrashCallback(logPath, emergency);
                    }
                })
                .setAnrRethrow(true)
                .setAnrLogCountMax(maxCount > 2 ? 2 : maxCount)
                .setAnrLogcatSystemLines(50)
                .setAnrLogcatEventsLines(50)
                .setAnrLogcatMainLines(logcatLines)
                .setAnrCallback(new xcrash.ICrashCallback() {
                    @Override
                    public void onCrash(String logPath, String emergency) {
                        anrCallback(logPath, emergency);
                    }
                });
        // The ANR handler is turned on only on API 21 or later and when params enables it; in
        // every other case it is disabled explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && params.isAnrEnable()) {
            initParameters.enableAnrCrashHandler();
        } else {
            initParameters.disableAnrCrashHandler();
        }
        XCrash.init(ctx, initParameters);

        inited = true;
    }

    /**
     * Runs getAppData on the pool and waits up to 2500 ms. A null callback, a timeout, an
     * exception or an interruption all yield null, and the finally block interrupts a call that is
     * still running. Callers pass 3 for Java and 1 for native.
     */
    private JSONObject callGetAppData(final String process, final boolean emergency, final int crashType) {
        if (callback == null) return null;

        Callable<JSONObject> call = new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return callback.getAppData(process, emergency, crashType);
            }
        };
        Future<JSONObject> fut = executorService.submit(call);
        try {
            return fut.get(2500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        } finally {
            fut.cancel(true);
        }
    }

    /**
     * Same pattern as callGetAppData but waits 1500 ms, ignores the result and swallows every
     * failure.
     */
    private void callOnCrash(final JSONObject data, final int crashType) {
        if (callback == null) return;

        Callable<Void> call = new Callable<Void>() {
            @Override
            public Void call() {
                callback.onCrash(data, crashType, "");
                return null;
            }
        };
        Future<Void> fut = executorService.submit(call);
        try {
            fut.get(1500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        } finally {
            fut.cancel(true);
        }
    }

    /**
     * The method's lock only serialises thread start; sendLock on the worker is what keeps two
     * passes apart. Without Wi-Fi or Ethernet nothing starts, so tombstones wait for a later call.
     */
    public synchronized void sendCrashReportBackground() {
        if (!inited) return;
        if (!NetworkUtil.isWifiOrEthernetOn(ctx)) return;

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sendLock) {
                            sendCrashReport();
                        }
                    }
                },
                "CrashReporter Thread")
                .start();
    }

    /**
     * Deletes every file in logDir ending in .dmp, .xc or .xca; any exception is printed and
     * swallowed.
     */
    private void clearOldVersionFiles() {
        try {
            File dir = new File(logDir);
            if (!dir.exists()) return;
            File[] files =
                    dir.listFiles(
                            new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".dmp")
                                            || name.endsWith(".xc")
                                            || name.endsWith(".xca");
                                }
                            });
            for (File file : files) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs under sendLock and processes the tombstones in the order TombstoneManager returns them.
     * Each file is deleted when its type is at the cap, when it lies within 15 s of the previous
     * file, or when it is more than 2 days old (172,800,000 ms). Otherwise it is parsed,
     * converted, enriched with host data and uploaded.
     */
    private void sendCrashReport() {
        if (!inited) return;

        Map<String, String> data;
        final File[] crashFiles = TombstoneManager.getAllTombstones();
        // With no tombstones the pass ends here, and clearOldVersionFiles does not run.
        if (crashFiles.length == 0) return;

        long currentTime = new Date().getTime();
        long fileModifyTime;
        long lastFileModifyTime = 0;

        // Read once before the loop, so uploads in this pass raise CrashInfoManager's counters but
        // not these locals.
        int javaCrashCount = getJavaCrashCount();
        int nativeCrashCount = getNativeCrashCount();
        int anrCrashCount = getAnrCrashCount();

        for (File crashFile : crashFiles) {
            // stays at the previous time if the crash type cannot be determined
            fileModifyTime = lastFileModifyTime;
            try {
                final CrashType ct;
                // Any file that is neither Java nor native is handled as an ANR.
                if (TombstoneManager.isJavaCrash(crashFile)) {
                    ct = CrashType.JAVA;
                } else if (TombstoneManager.isNativeCrash(crashFile)) {
                    ct = CrashType.NATIVE;
                } else {
                    ct = CrashType.ANR;
                }
                fileModifyTime = crashFile.lastModified();
                boolean skip = false;
                // lastFileModifyTime starts at 0, so the first file always passes the spacing
                // check. Example: files modified at 100 s and 110 s are 10 s apart, so the second
                // is deleted.
                if (ct == CrashType.JAVA && javaCrashCount >= maxCount) skip = true;
                else if (ct == CrashType.NATIVE && nativeCrashCount >= maxCount) skip = true;
                else if (ct == CrashType.ANR && anrCrashCount >= maxCount) skip = true;
                else if (Math.abs(fileModifyTime - lastFileModifyTime) < 15 * 1000) skip = true;
                else if (Math.abs(currentTime - fileModifyTime) > 1000 * 60 * 60 * 24 * 2) skip = true;
                if (skip) {
                    // over the limit, too close to the previous file or too old: drop it
                    TombstoneManager.deleteTombstone(crashFile);
                    // Deleted files also move the spacing reference, so spacing is measured from
                    // the previous file whether or not that file was sent.
                    lastFileModifyTime = fileModifyTime;
                    continue;
                }

                String parserEx = null;
                try {
                    // On a parse failure the map is empty, so map2json yields only {"AppData":{}}
                    // and the stack trace is added into that AppData.
                    data = TombstoneParser.parse(crashFile);
                } catch (Exception ex) {
                    data = new HashMap<>();
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    parserEx = sw.toString();
                }

                JSONObject jsonObject = map2json(data, ct);
                JSONObject appData = null;
                try {
                    // Throws when AppData is absent, leaving appData null; map2json always adds it
                    // unless that put failed.
                    appData = jsonObject.getJSONObject("AppData");
                } catch (Exception ignored) {
                }
                if (!TextUtils.isEmpty(parserEx) && appData != null) {
                    try {
                        appData.put("ParserEx", parserEx);
                    } catch (Exception ignored) {
                    }
                }

                String process = data.get("pname");
                if (process == null) process = "";

                // ANRs get no host data. Keys already in AppData win over callback keys, and an
                // exception stops the merge of the remaining keys.
                if (callback != null && appData != null && ct != CrashType.ANR) {
                    JSONObject callbackData = null;
                    try {
                        // Passes the tombstone's own process name with emergency false, unlike the
                        // crash-time call.
                        callbackData = callGetAppData(process, false, ct == CrashType.JAVA ? 3 : 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callbackData != null) {
                        try {
                            Iterator<String> it = callbackData.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                if (!appData.has(key) && callbackData.getString(key).length() < APPDATA_MAX_LEN) {
                                    appData.put(key, callbackData.getString(key));
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                Log.d(TAG, "send " + crashFile.getAbsolutePath());
                // Each value comes from the tombstone first, then from the current params, then
                // from the fallback. Example: with no url__crpo section and an empty
                // params.getCrpo(), crpo becomes "0".
                String crplg = getMapValue(data, "url__crplg", "", "");
                String crplgv = getMapValue(data, "url__crplgv", "", "");
                String appVersion = getMapValue(data, "App version", params.getV(), "");
                String patchVersion = getMapValue(data, keyPchv, CrashReporter.getInstance().getPatchVersion(), "");
                String crpo = getMapValue(data, keyCrpo, params.getCrpo(), "0");

                String url = "";
                // Java and native use the form-POST URL built from tombstone values; ANRs use
                // AnrStatistics and also copy the public parameters into the JSON body.
                if (ct == CrashType.JAVA || ct == CrashType.NATIVE) {
                    url = buildCrashUrl(appVersion, crpo, patchVersion, crplg, crplgv, ct == CrashType.JAVA);
                } else {
                    AnrStatistics anrStatistics = new AnrStatistics(crpo, crplg, "", patchVersion);
                    url = DeliverUtils.constructUrl(ctx, anrStatistics, appVersion);
                    DeliverUtils.addMirrorPublicParamsToBody(ctx, jsonObject, anrStatistics);
                }
                // emergency is false here, so a failed upload leaves the tombstone in place and
                // uncounted for the next pass.
                sendCrashAndBackupAndDelete(url, jsonObject.toString(), crashFile.getAbsolutePath(), ct, false);
                lastFileModifyTime = fileModifyTime;
            } catch (Exception e) {
                // Any failure while handling a file deletes it, so the same broken tombstone is
                // not retried on every pass.
                TombstoneManager.deleteTombstone(crashFile);
                e.printStackTrace();
                lastFileModifyTime = fileModifyTime;
            }
        }
        // Runs after every pass that found at least one tombstone.
        clearOldVersionFiles();
    }

    /**
     * These three entry points, registered with xcrash in init, differ only in the crash type they
     * hand to crashCallback.
     */
    private void javaCrashCallback(String logPath, String emergency) {
        crashCallback(logPath, emergency, CrashType.JAVA);
    }

    private void nativeCrashCallback(String logPath, String emergency) {
        crashCallback(logPath, emergency, CrashType.NATIVE);
    }

    private void anrCallback(String logPath, String emergency) {
        crashCallback(logPath, emergency, CrashType.ANR);
    }

    /**
     * Runs on xcrash's crash path. It parses the tombstone, counts launch crashes, stops
     * BlockHandler and applies the per-type cap. It then decides whether to upload now and runs
     * the host callbacks. It either uploads the report or appends extra sections to the tombstone
     * so that sendCrashReport can rebuild the same report later.
     */
    private void crashCallback(String logPath, final String emergency, final CrashType ct) {
        final long crashTime = new Date().getTime();
        Map<String, String> data;
        String parserEx = null;
        try {
            // A parse failure leaves an empty map and keeps the stack trace in parserEx.
            data = TombstoneParser.parse(logPath, emergency);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            data = new HashMap<>();
            parserEx = sw.toString();
        }

        try {
            // Launch crashes are non-ANR crashes that parsed cleanly and happened within 10 s
            // after init. Example: with init at 1000 ms, a crash at 9000 ms counts and one at
            // 12000 ms does not; the crash's pname must also equal the package name.
            if (ct != CrashType.ANR
                    && parserEx == null
                    && crashTime >= startTime
                    && crashTime - startTime < 10 * 1000) { // in 10s
                String crashProcessName = data.get("pname");
                String mainProcessName = ctx.getPackageName();
                if (!TextUtils.isEmpty(mainProcessName)
                        && !TextUtils.isEmpty(crashProcessName)
                        && mainProcessName.equals(crashProcessName)) {
                    Log.d(TAG, "launch crash in main process");
                    if (ct == CrashType.JAVA) {
                        addJavaLaunchCrashCount();
                    } else {
                        addNativeLaunchCrashCount();
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            BlockHandler.getInstance().stop();
        } catch (Exception e) {
        }

        // When this type's count is already at the cap, the tombstone is deleted and nothing is
        // sent or appended; with maxCount 0 every capture is dropped here.
        int crashCount = ct == CrashType.JAVA ? getJavaCrashCount() :
                ct == CrashType.NATIVE ? getNativeCrashCount() : getAnrCrashCount();
        if (crashCount >= maxCount) {
            if (!TextUtils.isEmpty(logPath)) {
                File f = new File(logPath);
                if (f.exists()) {
                    TombstoneManager.deleteTombstone(f);
                }
            }
            return;
        }

        // An upload needs Wi-Fi or Ethernet and then either a non-null emergency, a Java crash, an
        // ANR, or a native crash within 60 s of init. A later native crash without emergency data
        // stays on disk for the background pass.
        boolean isSend = NetworkUtil.isWifiOrEthernetOn(ctx) &&
                (emergency != null ||
                        ct == CrashType.JAVA || ct == CrashType.ANR ||
                        (crashTime >= startTime && crashTime - startTime < 1000 * 60));
        Log.d(TAG, "send immediately = " + (isSend ? "true" : "false"));
        String appVersion = data.get("App version");

        // Computed in either branch, because the values go into the upload and are also appended
        // to the tombstone.
        final DiskInfo diskInfo = getDiskInfo();

        // The JSON is built only when it will be sent or handed to onCrash, which means it is
        // never null inside the isSend block.
        JSONObject json = (isSend || callback != null) ? map2json(data, ct) : null;
        if (callback != null && ct != CrashType.ANR) {
            try {
                // onCrash sees the JSON before the disk fields and host data are added to it.
                callOnCrash(json, ct == CrashType.JAVA ? 3 : 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject callbackData = null;
        if (callback != null && ct != CrashType.ANR) {
            try {
                // Passes this reporter's processName with emergency true, unlike sendCrashReport,
                // which passes the tombstone's pname and false.
                callbackData = callGetAppData(processName, true, ct == CrashType.JAVA ? 3 : 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty object lets the following puts and iterations skip null checks.
        if (callbackData == null) callbackData = new JSONObject();

        // Whatever is inserted here reaches AppData on upload, or an appdata__ section in the
        // tombstone.
        SamplerUtils.insertLifeCycleTrace(callbackData);

        if (ct == CrashType.JAVA) {
            try {
                String exStacktrace = data.get("java stacktrace");
                // For a DeadSystemException, the last 100 system-buffer logcat lines at warning
                // level or above are dumped, with stderr merged in, and stored as SystemLog; any
                // failure just leaves SystemLog out.
                if (!TextUtils.isEmpty(exStacktrace) && exStacktrace.contains("DeadSystemException")) {
                    String cmd = "/system/bin/logcat -b system -d -v threadtime -t 100 *:W";
                    String[] cmds = cmd.split(" ");
                    ProcessBuilder builder = new ProcessBuilder(cmds).redirectErrorStream(true);
                    Process p = builder.start();
                    InputStream ins = p.getInputStream();
                    String log = CommonUtils.inputStreamToString(ins);
                    callbackData.put("SystemLog", log);
                }
            } catch (Exception e) {
            }
        }

        // The parse failure's trace travels with the other host data, into AppData or into the
        // tombstone.
        if (!TextUtils.isEmpty(parserEx)) {
            try {
                callbackData.put(keyParserException, parserEx);
            } catch (Exception e) {
            }
        }

        if (isSend) {
            try {
                // Disk sizes go in as top-level fields, not inside AppData.
                json.put("TotalDisk", diskInfo.totalDisk);
                json.put("UsedDisk", diskInfo.usedDisk);
                json.put("TotalSdcard", diskInfo.totalSdcard);
                json.put("UsedSdcard", diskInfo.usedSdcard);
            } catch (Exception e) {
            }
            try {
                // Merges host data into AppData under the same rules as sendCrashReport: existing
                // keys win and values of APPDATA_MAX_LEN or more are dropped.
                JSONObject appData = json.getJSONObject("AppData");
                if (appData != null) {
                    Iterator<String> it = callbackData.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        if (!appData.has(key) && callbackData.getString(key).length() < APPDATA_MAX_LEN) {
                            appData.put(key, callbackData.getString(key));
                        }
                    }
                }
            } catch (Exception e) {
            }

            String patchVersion = CrashReporter.getInstance().getPatchVersion();
            String url = "";
            if (ct == CrashType.JAVA || ct == CrashType.NATIVE) {
                // This overload takes the page, plugin and patch values from the live params
                // instead of the tombstone.
                url = buildCrashUrl(appVersion, ct == CrashType.JAVA);
            } else {
                AnrStatistics anrStatistics = new AnrStatistics(params.getCrpo(), params.getCrplg(), "", patchVersion);
                url = DeliverUtils.constructUrl(ctx, anrStatistics, appVersion);
                DeliverUtils.addMirrorPublicParamsToBody(ctx, json, anrStatistics);
            }

            final String body = json.toString();
            final String finalUrl = url;
            final String finalLogPath = logPath;
            // Android throws NetworkOnMainThreadException for network I/O on the main thread, so
            // the upload moves to a new thread, while join still keeps the crash path waiting for
            // it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread uploader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null emergency makes the tombstone be deleted and counted even
                        // when the upload fails.
                        sendCrashAndBackupAndDelete(finalUrl, body, finalLogPath, ct, emergency != null);
                    }
                }, "CrashReporter tmp sender");
                uploader.start();
                try {
                    uploader.join();
                } catch (Exception e) {
                }
            } else {
                sendCrashAndBackupAndDelete(finalUrl, body, finalLogPath, ct, emergency != null);
            }
        }

        // Runs only while the tombstone still exists, that is when it was not sent or the upload
        // failed without emergency. It appends every value that sendCrashReport and map2json read
        // back, and host data under appdata__ becomes AppData entries on the later pass.
        if (!TextUtils.isEmpty(logPath) && new File(logPath).exists()) {
            TombstoneManager.appendSection(logPath, keyPchv, CrashReporter.getInstance().getPatchVersion());
            TombstoneManager.appendSection(logPath, keyCrpo, params.getCrpo());
            TombstoneManager.appendSection(logPath, keyCrplg, params.getCrplg());
            TombstoneManager.appendSection(logPath, keyCrplgv, params.getCrplgv());
            TombstoneManager.appendSection(logPath, keyBuildTime, params.getBuildVersion());
            TombstoneManager.appendSection(logPath, keyTotalDisk, diskInfo.totalDisk);
            TombstoneManager.appendSection(logPath, keyUsedDisk, diskInfo.usedDisk);
            TombstoneManager.appendSection(logPath, keyTotalSdcard, diskInfo.totalSdcard);
            TombstoneManager.appendSection(logPath, keyUsedSdcard, diskInfo.usedSdcard);

            Iterator<String> it = callbackData.keys();
            while (it.hasNext()) {
                // The try sits inside the loop, so one bad entry skips only itself; empty keys or
                // values and values of APPDATA_MAX_LEN or more are not appended.
                try {
                    String key = it.next();
                    String value = callbackData.getString(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && value.length() < APPDATA_MAX_LEN) {
                        TombstoneManager.appendSection(logPath, "appdata__" + key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Java and native reports use sendCrash's form POST, while ANRs use DeliverUtils.postWithGzip.
     * On success the tombstone is copied to its *_last file, deleted and counted. On failure with
     * emergency it is deleted and counted without the copy. On failure without emergency the file
     * and the counter are left unchanged. An empty logPath still lets the counter grow.
     */
    private void sendCrashAndBackupAndDelete(String url, String body, String logPath, CrashType ct, boolean emergency) {
        boolean ok = (ct == CrashType.NATIVE || ct == CrashType.JAVA) ? sendCrash(url, body) : DeliverUtils.postWithGzip(body, url);
        if (ok || emergency) {
            if (!TextUtils.isEmpty(logPath)) {
                if (ok) {
                    File f = new File(logPath);
                    String fileName = ct == CrashType.JAVA ? LAST_JAVA_CRASH_NAME :
                            ct == CrashType.NATIVE ? LAST_NATIVE_CRASH_NAME : LAST_ANR_NAME;
                    File dst = new File(logDir + "/" + fileName);
                    // The copy has to come before deleteTombstone, which removes the source.
                    Utility.copyToFile(f, dst);
                }
                TombstoneManager.deleteTombstone(logPath);
            }
            if (ct == CrashType.JAVA) {
                addJavaCrashCount();
            } else if (ct == CrashType.NATIVE) {
                addNativeCrashCount();
            } else {
                addAnrCrashCount();
            }
        }
    }

    private int getJavaCrashCount() {
        return CrashInfoManager.getInstance().getJavaCrashCount();
    }

    private int getNativeCrashCount() {
        return CrashInfoManager.getInstance().getNativeCrashCount();
    }

    private int getAnrCrashCount() {
        return CrashInfoManager.getInstance().getAnrCrashCount();
    }

    private void addJavaCrashCount() {
        CrashInfoManager.getInstance().addJavaCrashCount();
    }

    private void addNativeCrashCount() {
        CrashInfoManager.getInstance().addNativeCrashCount();
    }

    private void addAnrCrashCount() {
        CrashInfoManager.getInstance().addAnrCrashCount();
    }

    /**
     * Counts only when this reporter runs in the main process; crashCallback has already checked
     * that the crashing process is the main one too.
     */
    private void addJavaLaunchCrashCount() {
        if (processName.equals(ctx.getPackageName())) {
            CrashInfoManager.getInstance().addJavaLaunchCrashCount();
        }
    }

    private void addNativeLaunchCrashCount() {
        if (processName.equals(ctx.getPackageName())) {
            CrashInfoManager.getInstance().addNativeLaunchCrashCount();
        }
    }

    /**
     * Public pass-throughs to CrashInfoManager; unlike the add methods, they apply no process
     * check.
     */
    public void clearLaunchCrashCount() {
        CrashInfoManager.getInstance().clearLaunchCrashCount();
    }

    public void clearLaunchCrashCountNormally() {
        CrashInfoManager.getInstance().clearLaunchCrashCountNormally();
    }

    public void clearCrashClearCount() {
        CrashInfoManager.getInstance().clearCrashClearCount();
    }

    public CrashInfo getLaunchCrashCount() {
        return CrashInfoManager.getInstance().getLaunchCrashCount();
    }

    /**
     * Builds {"AppData":{...}, ...top-level fields} from a parsed tombstone. Keys are trimmed, and
     * entries with an empty key or value are skipped. Both prefixes are 9 characters long:
     * "section__X" becomes top-level X and "appdata__uid" becomes AppData "uid", each with a
     * trimmed value. Every other key goes through fillJson. If adding AppData fails, prefixed
     * entries are dropped.
     */
    private JSONObject map2json(Map<String, String> data, CrashType ct) {
        JSONObject result = new JSONObject();
        JSONObject appData = new JSONObject();
        try {
            result.put("AppData", appData);
        } catch (Exception ignored) {
            appData = null;
        }

        for (Map.Entry<String, String> entry : data.entrySet()) {
            final String key = entry.getKey().trim();
            final String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) continue;
            // The length check ensures something remains after the 9-character prefix is stripped.
            if (key.startsWith("section__") && key.length() > 9) {
                if (appData != null) {
                    try {
                        result.put(key.substring(9), value.trim());
                    } catch (Exception ignored) {
                    }
                }
            } else if (key.startsWith("appdata__") && key.length() > 9) {
                if (appData != null) {
                    try {
                        appData.put(key.substring(9), value.trim());
                    } catch (Exception ignored) {
                    }
                }
            } else {
                fillJson(ct, result, appData, key, value);
            }
        }

        return result;
    }

    /**
     * Tells fillJson how to convert a tombstone value before it is stored.
     */
    enum DataType {
        INT,
        STR,
        STR_KB,
        STR_URL_ENC,
    }

    /**
     * Maps one tombstone field to its output key for each crash type; a null key drops the field
     * for that type. inAppdata sets placement for Java and native, inAppdataAnr for ANRs.
     */
    private static class JsonInfo {
        String keyJava;
        String keyAnr;
        String keyNative;
        boolean inAppdata;
        boolean inAppdataAnr;
        DataType type;

        JsonInfo(String keyJava, String keyNative, String keyAnr, DataType type, boolean inAppdata, boolean inAppdataAnr) {
            this.keyJava = keyJava;
            this.keyNative = keyNative;
            this.keyAnr = keyAnr;
            this.type = type;
            this.inAppdata = inAppdata;
            this.inAppdataAnr = inAppdataAnr;
        }

        /**
         * Uses the same AppData placement for all three crash types.
         */
        JsonInfo(String keyJava, String keyNative, String keyAnr, DataType type, boolean inAppdata) {
            this(keyJava, keyNative, keyAnr, type, inAppdata, inAppdata);
        }
    }

    /**
     * Keyed by tombstone header name; fillJson ignores any key that has no entry here.
     */
    private static final Map<String, JsonInfo> keyMap;

    static {
        Map<String, JsonInfo> temp = new HashMap<>();
        temp.put("Tombstone maker", new JsonInfo("XcrashVer", "XcrashVer", "sdkv", DataType.STR, false));
        temp.put("Start time", new JsonInfo("StartTime", "StartTime", "sttm", DataType.STR, false));
        temp.put("Crash time", new JsonInfo("CrashTime", "CrashTime", "crtm", DataType.STR, false));
        temp.put("Rooted", new JsonInfo("Rooted", "Rooted", "Rooted", DataType.STR, true));
        temp.put("API level", new JsonInfo("ApiLevel", "ApiLevel", "apilevel", DataType.STR, false));
        temp.put("Kernel version", new JsonInfo("KernelVersion", "KernelVersion", "KernelVersion", DataType.STR, true));
        temp.put("ABI list", new JsonInfo("AbiList", "AbiList", "AbiList", DataType.STR, true));
        temp.put("Build fingerprint", new JsonInfo("Fingerprint", "Fingerprint", "fingerp", DataType.STR, false));
        temp.put("pid", new JsonInfo("Pid", "Pid", "pid", DataType.INT, false));
        // Null ANR keys keep thread fields, and the native-only fields below, out of ANR reports.
        temp.put("tid", new JsonInfo("Tid", "Tid", null, DataType.INT, false));
        temp.put("pname", new JsonInfo("Pname", "Pname", "pname", DataType.STR, false));
        temp.put("tname", new JsonInfo("Tname", "Tname", null, DataType.STR, false));
        temp.put("signal", new JsonInfo(null, "Signal", null, DataType.STR, false));
        temp.put("code", new JsonInfo(null, "SignalCode", null, DataType.STR, false));
        temp.put("fault addr", new JsonInfo(null, "FaultAddr", null, DataType.STR, false));
        temp.put("Abort message", new JsonInfo(null, "AbortMessage", null, DataType.STR, true));
        temp.put("registers", new JsonInfo(null, "Registers", null, DataType.STR, false));
        temp.put("backtrace", new JsonInfo(null, "Backtrace", null, DataType.STR, false));
        temp.put("build id", new JsonInfo(null, "BuildId", null, DataType.STR, true));
        temp.put("stack", new JsonInfo(null, "Stack", null, DataType.STR, false));
        temp.put("memory near", new JsonInfo(null, "MemoryAndCode", null, DataType.STR, false));
        temp.put("memory map", new JsonInfo(null, "MemoryMap", "MemoryMap", DataType.STR, true));
        temp.put("logcat", new JsonInfo("Logcat", "Logcat", "log", DataType.STR_URL_ENC, false));
        temp.put("open files", new JsonInfo("OpenFiles", "OpenFiles", "OpenFiles", DataType.STR, true));
        temp.put("memory info", new JsonInfo("MemInfo", "MemInfo", "MemInfo", DataType.STR, true));
        // The only entry whose placement differs by type: AppData "OtherThreads" for Java and
        // native, top-level "traces" for ANRs.
        temp.put("other threads", new JsonInfo("OtherThreads", "OtherThreads", "traces", DataType.STR, true, false));
        // Named "CrashMsg" in Java reports and "JavaBacktrace" in native ones; ANRs drop it.
        temp.put("java stacktrace", new JsonInfo("CrashMsg", "JavaBacktrace", null, DataType.STR, false));

        temp.put("xcrash error", new JsonInfo("BacktraceDebug", "BacktraceDebug", null, DataType.STR, false));
        temp.put("xcrash error debug", new JsonInfo("xCrashDebug", "xCrashDebug", null, DataType.STR, true));

        temp.put("foreground", new JsonInfo("Foreground", "Foreground", "Foreground", DataType.STR, true));
        temp.put("network info", new JsonInfo("NetworkInfo", "NetworkInfo", "NetworkInfo", DataType.STR, true));

        keyMap = Collections.unmodifiableMap(temp);
    }

    /**
     * Looks the key up in keyMap, picks the per-type output key and target object, and stores the
     * converted value. A key already present is left alone, so the first value wins. A value that
     * fails to convert, such as a non-numeric INT, is printed and dropped.
     */
    private static void fillJson(CrashType ct, JSONObject json, JSONObject appdata, String key, String value) {
        try {
            JsonInfo jsonInfo = keyMap.get(key);
            if (jsonInfo == null) {
                return;
            }

            // a null key means the field is not reported for this crash type
            String finalKey = ct == CrashType.JAVA ? jsonInfo.keyJava : ct == CrashType.NATIVE ? jsonInfo.keyNative : jsonInfo.keyAnr;
            if (TextUtils.isEmpty(finalKey)) {
                return;
            }

            if ((ct == CrashType.ANR && jsonInfo.inAppdataAnr) || (ct != CrashType.ANR && jsonInfo.inAppdata)) {
                if (appdata == null) {
                    return;
                }
                json = appdata;
            }
            if (json == null) {
                return;
            }
            if (json.has(finalKey)) {
                return;
            }

            switch (jsonInfo.type) {
                case INT:
                    json.put(finalKey, Integer.parseInt(value));
                    break;
                case STR_URL_ENC:
                    // Form-encodes the value, turning spaces into "+" and newlines into "%0A".
                    json.put(finalKey, URLEncoder.encode(value));
                    break;
                case STR_KB:
                    // "2048 kB" becomes "2097152". With no break, control then falls into STR,
                    // which stores the converted value.
                    if (value.endsWith(" kB")) {
                        value = Long.parseLong(value.split(" ")[0]) * 1024 + "";
                    }
                case STR:
                    json.put(finalKey, value);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims each candidate and moves on while it is empty. Example: "App version" holding "  "
     * falls back to defaultValue. Both defaults must be non-null because trim() is called on them.
     */
    private String getMapValue(Map<String, String> map, String key, String defaultValue, String fallbackValue) {
        String value = null;
        if (map.containsKey(key)) {
            value = map.get(key);
            if (value != null) value = value.trim();
        }
        if (TextUtils.isEmpty(value)) value = defaultValue.trim();
        if (TextUtils.isEmpty(value)) value = fallbackValue.trim();
        if (TextUtils.isEmpty(value)) value = "";
        return value;
    }

    /**
     * Byte counts kept as decimal strings, so the same values can go into JSON fields and
     * tombstone sections.
     */
    private class DiskInfo {
        String totalDisk;
        String usedDisk;
        String totalSdcard;
        String usedSdcard;

        DiskInfo(String totalDisk, String usedDisk, String totalSdcard, String usedSdcard) {
            this.totalDisk = totalDisk;
            this.usedDisk = usedDisk;
            this.totalSdcard = totalSdcard;
            this.usedSdcard = usedSdcard;
        }
    }

    /**
     * Total is blockSize × blockCount and used is blockSize × (blockCount − available), for the
     * data partition and for external storage. Example: 4096-byte blocks, 1000 total and 250
     * available give "4096000" total and "3072000" used.
     */
    private DiskInfo getDiskInfo() {
        StatFs statfs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSizeDisk = statfs.getBlockSize();
        long blockCountDisk = statfs.getBlockCount();
        long availableBlocksDisk = statfs.getAvailableBlocks();
        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSizeSdcard = statFs.getBlockSize();
        long blockCountSdcard = statFs.getBlockCount();
        long availableBlocksSdcard = statFs.getAvailableBlocks();
        return new DiskInfo(
                blockSizeDisk * blockCountDisk + "",
                blockSizeDisk * (blockCountDisk - availableBlocksDisk) + "",
                blockSizeSdcard * blockCountSdcard + "",
                blockSizeSdcard * (blockCountSdcard - availableBlocksSdcard) + ""
        );
    }

    enum CrashType {
        JAVA,
        NATIVE,
        ANR,
    }

    /**
     * Used by the background pass with values read from the tombstone. The fourth argument is "0"
     * for Java and "1" for native, and the other constants are passed as they are.
     */
    private String buildCrashUrl(String appVersion, String crashOccurPage, String patchVersion, String crashPluginName, String crashPluginVersion, boolean isJavaCrash) {
        NativeCrashStatistics nativeStatistics = new NativeCrashStatistics("5", "2", crashOccurPage, isJavaCrash ? "0" : "1", crashPluginName, "", crashPluginVersion, patchVersion);
        return DeliverUtils.constructUrl(ctx, nativeStatistics, appVersion);
    }

    /**
     * Used at crash time; every value comes from the live params and CrashReporter.
     */
    private String buildCrashUrl(String appVersion, boolean isJavaCrash) {
        NativeCrashStatistics nativeStatistics = new NativeCrashStatistics("5", "0", params.getCrpo(), isJavaCrash ? "0" : "1", params.getCrplg(), "", params.getCrplgv(), CrashReporter.getInstance().getPatchVersion());
        return DeliverUtils.constructUrl(ctx, nativeStatistics, appVersion);
    }

    /**
     * POSTs a form body made of "msg=", a begin marker, the encoded JSON and an end marker. It
     * returns true only on HTTP 200; any other status or any exception returns false.
     */
    private boolean sendCrash(String url, String json) {
        HttpURLConnection conn = null;
        OutputStream os = null;

        try {
            conn = (HttpURLConnection) (new URL(url).openConnection());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            String bodyPre = "msg=";
            String bodySuf = "";

            byte[] bodyPreBytes = (bodyPre + "----------XCRASH_BEGIN----------").getBytes();
            byte[] bodyBytes =
                    DeliverUtils.encoding(json).getBytes();
            byte[] bodySufBytes = (bodySuf + "----------XCRASH_END----------").getBytes();

            // The prefix is 36 bytes and the suffix 30, so the declared length is 66 plus the
            // encoded JSON's byte count, and it must match exactly what is written.
            conn.setFixedLengthStreamingMode(
                    bodyPreBytes.length + bodyBytes.length + bodySufBytes.length);

            os = conn.getOutputStream();
            os.write(bodyPreBytes);
            os.write(bodyBytes);
            os.write(bodySufBytes);
            os.flush();

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) try {
                os.close();
            } catch (Exception e) {
            }
            if (conn != null) try {
                conn.disconnect();
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Package-level accessors for the newest known tombstone path of each type.
     */
    String getLastJavaCrashFileName() {
        return getLastCrashFileName(CrashType.JAVA);
    }

    String getLastNativeCrashFileName() {
        return getLastCrashFileName(CrashType.NATIVE);
    }

    String getLastAnrFileName() {
        return getLastCrashFileName(CrashType.ANR);
    }

    /**
     * Prefers the *_last copy kept after a successful upload. Otherwise it returns the final
     * element of TombstoneManager's list for that type, and null when neither exists.
     */
    private String getLastCrashFileName(CrashType ct) {
        String fileName = ct == CrashType.JAVA ? LAST_JAVA_CRASH_NAME :
                ct == CrashType.NATIVE ? LAST_NATIVE_CRASH_NAME : LAST_ANR_NAME;
        File f = new File(logDir + "/" + fileName);
        if (f.exists()) {
            return f.getAbsolutePath();
        }

        File[] ts = ct == CrashType.JAVA ? TombstoneManager.getJavaTombstones()
                : ct == CrashType.NATIVE ? TombstoneManager.getNativeTombstones()
                : TombstoneManager.getAnrTombstones();
        if (ts.length > 0) {
            return ts[ts.length - 1].getAbsolutePath();
        }

        return null;
    }
}
