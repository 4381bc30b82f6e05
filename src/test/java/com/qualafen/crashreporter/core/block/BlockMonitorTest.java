/*
 * Drives the block monitor under Robolectric and catches its uploads on StandInServer under
 * CrashHost.HOST. A main-looper message is faked by printing the looper's dispatch and finish
 * lines around a real sleep, while another thread moves the shadow clock by the same length. The
 * tests cover four cases: one slow message reported with the main-thread stack; the daily upload
 * cap; one upload per stack per hour; and the /blockrate post sent on backgrounding, with its
 * session rules. Each test starts the support harness with Wi-Fi on and then init, and stops it
 * afterwards.
 */
package com.qualafen.crashreporter.core.block;

import static com.qualafen.crashreporter.CrashTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Printer;

import com.qualafen.crashreporter.CrashTestSupport;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.CrashHost;
import standin.StandInServer;
import standin.StandInServer.Hit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockMonitorTest {

    @Before
    public void setUp() {
        CrashTestSupport.start();
        CrashTestSupport.wifi(true);
        CrashTestSupport.init();
    }

    @After
    public void tearDown() {
        CrashTestSupport.stop();
    }

    /**
     * One main-looper message of that length, logged to the looper's printer as Looper.loop does
     * (Robolectric's looper does not log); the main thread waits in Thread.sleep meanwhile. The
     * clock is moved from another thread once the main thread sleeps, so that every stack sampled
     * during the message finds the main thread at the same place.
     */
    private static void message(long ms) throws InterruptedException {
        // mLogging is the Printer set through Looper.setMessageLogging, so the monitor must have
        // installed one; if none is set, getField gives null and println throws
        // NullPointerException.
        Printer printer = ReflectionHelpers.getField(Looper.getMainLooper(), "mLogging");
        printer.println(">>>>> Dispatching to Handler (test) null: 0");
        Thread main = Thread.currentThread();
        Thread clock = new Thread(() -> {
            while (main.getState() != Thread.State.TIMED_WAITING) Thread.onSpinWait();
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        });
        clock.start();
        Thread.sleep(ms);
        // The join comes before the finish line, so the clock has already moved by ms when the
        // monitor sees the end, and the measured cost is at least ms.
        clock.join();
        printer.println("<<<<< Finished to Handler (test) null");
    }

    private static JSONObject json(Hit hit) throws Exception {
        return new JSONObject(CrashHost.json(hit));
    }

    @Test
    public void messageOverThresholdIsReportedWithMainThreadStack() throws Exception {
        // The 20 ms message stays under the threshold and sends nothing; the later count of
        // exactly one /block hit proves that only the 700 ms message was uploaded.
        message(20);
        message(700);
        Hit hit = StandInServer.await(CrashHost.HOST, "/block");
        assertNotNull(hit);
        assertEquals("app-7", hit.field("appId"));
        JSONObject body = json(hit);
        assertTrue(body.getString("stack").contains("messageOverThresholdIsReportedWithMainThreadStack"));
        assertTrue(body.getLong("tcost") > 500);
        assertEquals("2.0.7", body.getString("v"));
        // Pending jobs are run before the hits are counted, so a second upload, if any were
        // queued, would show in the size check.
        CrashTestSupport.drainJobs();
        assertEquals(1, StandInServer.hits(CrashHost.HOST, "/block").size());
    }

    @Test
    public void uploadsStopAtTheDailyCapAndASameStackGoesOncePerHour() throws Exception {
        // The stored count is set to cap − 2 for today's yyyy-MM-dd date, which leaves room for
        // two more uploads; e.g. with a cap of 10 the stored count is 8, and only the 9th and 10th
        // go out.
        int cap = CrashTestSupport.params().getBlockMaxcountDay();
        app().getSharedPreferences("BLOCK_SHARE_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("TODAY_BLOCK_POST_DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .putInt("TODAY_BLOCK_POST_COUNT", cap - 2).commit();
        // Both loop calls come from the same call site, so their sampled stacks match and only the
        // first is sent within the hour. The next message has a different stack and fills the cap,
        // and the last one is refused; that gives two hits with differing stacks.
        for (int i = 0; i < 2; i++) {
            message(700);
        }
        message(700);
        message(700);
        CrashTestSupport.drainJobs();
        List<Hit> hits = StandInServer.hits(CrashHost.HOST, "/block");
        assertEquals(2, hits.size());
        assertNotEquals(json(hits.get(0)).getString("stack"), json(hits.get(1)).getString("stack"));
    }

    @Test
    public void blockRateIsPostedWhenTheAppGoesToTheBackground() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        message(20);
        message(20);
        message(700);
        first.pause().stop();
        Hit hit = StandInServer.await(CrashHost.HOST, "/blockrate");
        assertNotNull(hit);
        JSONObject rate = json(hit);
        // Three messages in the session, one of them over the threshold, give loops 3 and blocks
        // 1.
        assertEquals(3, rate.getInt("loops"));
        assertEquals(1, rate.getInt("blocks"));

        // Back after more than 30 s: a new session counts again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // A marker posted to the timer thread's handler runs after whatever was already queued
        // there. Waiting for it makes that thread catch up with the 31 s clock jump before the
        // next activity opens.
        AtomicBoolean timerRan = new AtomicBoolean();
        HandlerThreadFactory.getTimerThreadHandler().post(() -> timerRan.set(true));
        assertTrue(StandInServer.until(timerRan::get));
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        message(20);
        second.pause().stop();
        assertTrue(StandInServer.until(() -> StandInServer.hits(CrashHost.HOST, "/blockrate").size() == 2));
        rate = json(StandInServer.hits(CrashHost.HOST, "/blockrate").get(1));
        assertEquals(1, rate.getInt("loops"));
        assertEquals(0, rate.getInt("blocks"));
        first.destroy();
        second.destroy();
    }

    /**
     * Waits until n /blockrate posts have arrived and returns the loops of the nth; e.g. n = 2
     * reads the second post's loops.
     */
    private static int blockRateLoops(int n) throws Exception {
        assertTrue(StandInServer.until(() -> StandInServer.hits(CrashHost.HOST, "/blockrate").size() == n));
        return json(StandInServer.hits(CrashHost.HOST, "/blockrate").get(n - 1)).getInt("loops");
    }

    @Test
    public void shortAbsencesKeepTheSessionWhenTheFirstGapHasPassed() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        message(20);
        first.pause().stop();
        assertEquals(1, blockRateLoops(1));
        // Coming back 10 s after backgrounding keeps the session, so the second post counts both
        // visits' messages: loops 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        message(20);
        second.pause().stop();
        assertEquals(2, blockRateLoops(2));

        // 35 s after the first backgrounding, 25 s after the second: still the same session.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        AtomicBoolean timerRan = new AtomicBoolean();
        HandlerThreadFactory.getTimerThreadHandler().post(() -> timerRan.set(true));
        assertTrue(StandInServer.until(timerRan::get));
        ActivityController<Activity> third = Robolectric.buildActivity(Activity.class).setup();
        message(20);
        third.pause().stop();
        // loops 3 shows that all three visits, each with one message, were counted in a single
        // session.
        assertEquals(3, blockRateLoops(3));
        first.destroy();
        second.destroy();
        third.destroy();
    }
}
