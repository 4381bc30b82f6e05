/*
 * Keeps crash counters in a java.util.Properties file named crash_info in the log directory. init
 * must run first: it loads the file, and without it save does nothing, so counts live only in
 * memory. The daily counters (java, native, anr) are valid only while the stored date equals
 * today. The launch-crash counters and the clear counter persist until reset. Every change
 * rewrites the whole file at once.
 */
package com.qualafen.crashreporter.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Crash counts, kept in a file in the log directory so they survive a restart. The per-type counts
 * (reports sent) belong to one day and start again the next day; the launch-crash counts stay
 * until cleared.
 */
public class CrashInfoManager {

    private static final String FILE_NAME = "crash_info";
    private static final String KEY_DATE = "date";
    private static final String KEY_JAVA = "java";
    private static final String KEY_NATIVE = "native";
    private static final String KEY_ANR = "anr";
    private static final String KEY_JAVA_LAUNCH = "java_launch";
    private static final String KEY_NATIVE_LAUNCH = "native_launch";
    private static final String KEY_CLEAR = "crash_clear";

    private static final CrashInfoManager sInstance = new CrashInfoManager();

    /**
     * Null until init; save checks this and skips writing.
     */
    private File mFile;
    private final Properties mValues = new Properties();

    public static CrashInfoManager getInstance() {
        return sInstance;
    }

    /**
     * Package-private, so other code uses getInstance.
     */
    CrashInfoManager() {
    }

    /**
     * Loads the counts kept in logDir.
     */
    public synchronized void init(String logDir) {
        File dir = new File(logDir);
        if (!dir.exists()) dir.mkdirs();
        mFile = new File(dir, FILE_NAME);
        // Clears before loading, so calling init again with another directory does not mix in the
        // old counts.
        mValues.clear();
        if (mFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(mFile);
                // A failed read is only printed; counting goes on, with the counts starting from
                // zero or from what was read.
                mValues.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public int getJavaCrashCount() {
        return getDaily(KEY_JAVA);
    }

    public int getNativeCrashCount() {
        return getDaily(KEY_NATIVE);
    }

    public int getAnrCrashCount() {
        return getDaily(KEY_ANR);
    }

    public void addJavaCrashCount() {
        addDaily(KEY_JAVA);
    }

    public void addNativeCrashCount() {
        addDaily(KEY_NATIVE);
    }

    public void addAnrCrashCount() {
        addDaily(KEY_ANR);
    }

    /**
     * Launch counts are not tied to a date; they grow across runs until one of the clear methods
     * resets them.
     */
    public synchronized void addJavaLaunchCrashCount() {
        put(KEY_JAVA_LAUNCH, get(KEY_JAVA_LAUNCH) + 1);
        save();
    }

    public synchronized void addNativeLaunchCrashCount() {
        put(KEY_NATIVE_LAUNCH, get(KEY_NATIVE_LAUNCH) + 1);
        save();
    }

    /**
     * The app acted on repeated launch crashes: the launch counts start again and the clear is
     * counted.
     */
    public synchronized void clearLaunchCrashCount() {
        put(KEY_JAVA_LAUNCH, 0);
        put(KEY_NATIVE_LAUNCH, 0);
        put(KEY_CLEAR, get(KEY_CLEAR) + 1);
        save();
    }

    /**
     * A normal launch: the launch counts start again.
     */
    public synchronized void clearLaunchCrashCountNormally() {
        put(KEY_JAVA_LAUNCH, 0);
        put(KEY_NATIVE_LAUNCH, 0);
        save();
    }

    public synchronized void clearCrashClearCount() {
        put(KEY_CLEAR, 0);
        save();
    }

    /**
     * A snapshot under the lock, so the three values belong to the same moment.
     */
    public synchronized CrashInfo getLaunchCrashCount() {
        return new CrashInfo(get(KEY_JAVA_LAUNCH), get(KEY_NATIVE_LAUNCH), get(KEY_CLEAR));
    }

    /**
     * A stale date yields 0 without writing; the stored counts are reset only by the next
     * addDaily.
     */
    private synchronized int getDaily(String key) {
        return today().equals(mValues.getProperty(KEY_DATE)) ? get(key) : 0;
    }

    private synchronized void addDaily(String key) {
        String today = today();
        // On the first add of a new day all three daily counts reset together; e.g. java 3 from
        // yesterday, then today's first native crash gives java 0, native 1.
        if (!today.equals(mValues.getProperty(KEY_DATE))) {
            mValues.setProperty(KEY_DATE, today);
            put(KEY_JAVA, 0);
            put(KEY_NATIVE, 0);
            put(KEY_ANR, 0);
        }
        put(key, get(key) + 1);
        save();
    }

    /**
     * A missing key or a non-numeric value counts as 0, so a damaged file cannot break counting.
     */
    private int get(String key) {
        try {
            return Integer.parseInt(mValues.getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void put(String key, int value) {
        mValues.setProperty(key, String.valueOf(value));
    }

    private void save() {
        if (mFile == null) return;
        OutputStream out = null;
        try {
            // FileOutputStream truncates the file, so each save replaces the previous contents.
            out = new FileOutputStream(mFile);
            mValues.store(out, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static String today() {
        // Formats in the device's default time zone, so a day ends at local midnight.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }
}
