/*
 * Tests the crash reporter end to end against StandInServer: the startup report, a Java crash
 * thrown on a worker thread, and the reports xCrash keeps on disk when there is no Wi-Fi.
 * CrashTestSupport.start resets xCrash's per-process set-up before each test, so each init
 * installs its handler afresh; stop takes the block monitor off the looper afterwards. The network
 * type set through wifi decides whether a crash is posted at once or kept as a tombstone. Kept
 * tombstones are sent, dropped or deleted by the next init.
 */
package com.qualafen.crashreporter;

import static com.qualafen.crashreporter.CrashTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.qualafen.crashreporter.core.CrashInfoManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.CrashHost;
import standin.StandInServer;
import standin.StandInServer.Hit;
import xcrash.TombstoneManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReporterTest {

    @Before
    public void setUp() {
        CrashTestSupport.start();
    }

    @After
    public void tearDown() {
        CrashTestSupport.stop();
    }

    /**
     * Throws on a new thread named worker and joins it, so the installed handler has finished
     * before the test checks the server or disk.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        thread.start();
        thread.join();
    }

    /** A crash made without Wi-Fi: kept on disk. */
    private static File keptCrash(String message) throws InterruptedException {
        CrashTestSupport.wifi(false);
        crash(message);
        File[] files = TombstoneManager.getJavaTombstones();
        assertTrue("kept", files.length > 0);
        return files[files.length - 1];
    }

    @Test
    public void initAndStartupReportReachServer() throws Exception {
        // The asserted fields are the ones CrashTestSupport.params sets (app id app-7, p1 110,
        // version 2.0.7), and the JSON body carries the package name.
        CrashTestSupport.init();
        CrashReporter.getInstance().sendStartup();
        Hit hit = StandInServer.await(CrashHost.HOST, "/startup");
        assertNotNull(hit);
        assertEquals("app-7", hit.field("appId"));
        assertEquals("110", hit.field("p1"));
        assertEquals("2.0.7", hit.field("v"));
        assertEquals(app().getPackageName(), new JSONObject(CrashHost.json(hit)).getString("pname"));
    }

    @Test
    public void javaCrashOnWifiIsPostedAtOnce() throws Exception {
        CrashTestSupport.wifi(true);
        CrashTestSupport.init();
        // The activity runs through its lifecycle so its onResume appears in the report's
        // lifecycle trace.
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        crash("boom on wifi");
        activity.pause().stop().destroy();

        List<Hit> hits = StandInServer.hits(CrashHost.HOST, "/crash");
        assertEquals(1, hits.size());
        Hit hit = hits.get(0);
        // A crash on Wi-Fi is sent at once with ct 0 and leaves no tombstone, and the Java crash
        // count reaches 1.
        assertEquals("5", hit.field("t"));
        assertEquals("0", hit.field("ct"));
        assertEquals("0", hit.field("crtp"));
        assertEquals("app-7", hit.field("appId"));
        assertEquals("2.0.7", hit.field("v"));
        JSONObject report = new JSONObject(CrashHost.json(hit));
        assertTrue(report.getString("CrashMsg").contains("IllegalStateException: boom on wifi"));
        assertEquals("worker", report.getString("Tname").trim());
        assertTrue(report.getJSONObject("AppData").getString("LifecycleTrace").contains("FragmentActivity onResume"));

        assertEquals(0, TombstoneManager.getJavaTombstones().length);
        assertEquals(1, CrashInfoManager.getInstance().getJavaCrashCount());
    }

    @Test
    public void crashWithoutWifiIsKeptAndSentByNextInit() throws Exception {
        CrashTestSupport.init();
        // Kept while offline, the crash is sent by the next init on Wi-Fi with ct 2, and its file
        // is then deleted.
        File kept = keptCrash("boom offline");
        assertTrue(StandInServer.hits(CrashHost.HOST, "/crash").isEmpty());

        CrashTestSupport.wifi(true);
        CrashTestSupport.init();
        Hit hit = StandInServer.await(CrashHost.HOST, "/crash");
        assertNotNull(hit);
        assertEquals("2", hit.field("ct"));
        assertTrue(new JSONObject(CrashHost.json(hit)).getString("CrashMsg").contains("boom offline"));
        assertTrue(StandInServer.until(() -> !kept.exists()));
    }

    @Test
    public void keptReportOverTheDailyCapIsDeletedUnsent() throws Exception {
        CrashTestSupport.init();
        File kept = keptCrash("over the cap");
        // Adding MAX_CRASH_COUNT to the Java crash count puts the day at its cap, so the kept file
        // is deleted without a send.
        for (int i = 0; i < CrashReporter.MAX_CRASH_COUNT; i++) {
            CrashInfoManager.getInstance().addJavaCrashCount();
        }
        CrashTestSupport.wifi(true);
        CrashTestSupport.init();
        assertTrue(StandInServer.until(() -> !kept.exists()));
        assertTrue(StandInServer.hits(CrashHost.HOST, "/crash").isEmpty());
    }

    @Test
    public void keptReportTwoDaysOldIsDropped() throws Exception {
        CrashTestSupport.init();
        File kept = keptCrash("too old");
        // Moving the file's time back three days (3 × 24 × 3600 × 1000 ms) makes it too old to
        // send, so it is deleted unsent.
        assertTrue(kept.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        CrashTestSupport.wifi(true);
        CrashTestSupport.init();
        assertTrue(StandInServer.until(() -> !kept.exists()));
        assertTrue(StandInServer.hits(CrashHost.HOST, "/crash").isEmpty());
    }

    @Test
    public void keptReportsWithin15sKeepOnlyTheFirst() throws Exception {
        CrashTestSupport.init();
        // xCrash names a report after its process's start: the first one is from an earlier run.
        File kept = keptCrash("first");
        // Replacing the 20-digit process-start part of the name with 00000000000000000001 marks
        // this file as coming from a process started earlier.
        File first = new File(kept.getParent(), kept.getName().replaceFirst("_\\d{20}_", "_00000000000000000001_"));
        assertTrue(kept.renameTo(first));
        File second = keptCrash("second");
        long now = System.currentTimeMillis();
        // The two files are ten seconds apart (60 s and 50 s ago), within 15 s, so only the first
        // is sent and both files are removed.
        assertTrue(first.setLastModified(now - 60_000));
        assertTrue(second.setLastModified(now - 50_000));
        CrashTestSupport.wifi(true);
        CrashTestSupport.init();
        assertTrue(StandInServer.until(() -> !first.exists() && !second.exists()));
        List<Hit> hits = StandInServer.hits(CrashHost.HOST, "/crash");
        assertEquals(1, hits.size());
        assertTrue(new JSONObject(CrashHost.json(hits.get(0))).getString("CrashMsg").contains("first"));
        assertFalse(new JSONObject(CrashHost.json(hits.get(0))).getString("CrashMsg").contains("second"));
    }
}
