/*
 * Checks that CrashInfoManager keeps its crash counts in a properties file named crash_info under
 * the directory given to init, so that a new manager on the same directory reads them back. When
 * the stored date is not today, the Java and ANR counts start again from zero, while the native
 * launch count carries over.
 */
package com.qualafen.crashreporter.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashInfoManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fresh manager initialised on the same directory acts as an app restart: it can only know
     * what the previous manager wrote to disk.
     */
    private CrashInfoManager restart(String dir) {
        CrashInfoManager manager = new CrashInfoManager();
        manager.init(dir);
        return manager;
    }

    @Test
    public void countsSurviveARestartAndDailyCountsStartAgainNextDay() throws Exception {
        String dir = folder.getRoot().getPath();
        CrashInfoManager first = restart(dir);
        first.addJavaCrashCount();
        first.addJavaCrashCount();
        first.addAnrCrashCount();
        first.addNativeLaunchCrashCount();

        CrashInfoManager second = restart(dir);
        assertEquals(2, second.getJavaCrashCount());
        assertEquals(0, second.getNativeCrashCount());
        assertEquals(1, second.getAnrCrashCount());
        assertEquals(1, second.getLaunchCrashCount().nativeLaunchCrashCount);

        // The kept counts were written yesterday.
        File file = new File(dir, "crash_info");
        Properties kept = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            kept.load(in);
        }
        // 86_400_000 ms is 24 h, so only the stored date is rewritten, as yesterday in yyyyMMdd
        // form; the counts stay as the first manager wrote them.
        kept.setProperty("date", new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86_400_000L)));
        try (OutputStream out = new FileOutputStream(file)) {
            kept.store(out, null);
        }

        CrashInfoManager nextDay = restart(dir);
        assertEquals(0, nextDay.getJavaCrashCount());
        assertEquals(0, nextDay.getAnrCrashCount());
        // After the day change, the one new Java crash is all that later restarts see, and ANR
        // stays 0; the native launch count of 1 outlives the day change.
        nextDay.addJavaCrashCount();
        assertEquals(1, restart(dir).getJavaCrashCount());
        assertEquals(0, restart(dir).getAnrCrashCount());
        assertEquals(1, restart(dir).getLaunchCrashCount().nativeLaunchCrashCount);
    }
}
