/*
 * Tests OnlineService's online reports and what follows from their replies: ID-verification
 * prompts, ending the game, and pausing across the SDK lifecycle calls. Each test stores a fresh
 * uid from the users counter, because the server keeps minutes per uid for the whole run. Reports
 * travel on other threads, so reports polls for a hit count and stillReports sleeps briefly before
 * checking it. The ten-minute timer moves only when advance shifts the main looper's clock.
 * idActivity checks the next started IdAuthActivity's isCancel extra and builds it so its dialog
 * can be inspected.
 */
package com.nordevik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.nordevik.HYSDK_Lite;
import com.nordevik.SdkTestSupport;
import com.nordevik.activity.IdAuthActivity;
import com.nordevik.interfaceListener.InitCallback;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {
    private static final String REPORT = "/user/user/onlinereportapi";
    /**
     * 10 × 60 × 1000 = 600000 ms, the wait between two reports.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000;
    /** The server keeps each uid's minutes for the whole run: every test plays a new user. */
    private static final AtomicInteger users = new AtomicInteger(900);

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.reset();
        SdkTestSupport.storeUser(String.valueOf(users.incrementAndGet()));
        prefs = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /**
     * Polls until at least count reports have reached the host.
     */
    private static boolean reports(int count) {
        return StandInServer.until(() -> StandInServer.hits("game.example", REPORT).size() >= count);
    }

    /** Waits briefly, then tells whether the count of online reports is still the given one. */
    private static boolean stillReports(int count) throws InterruptedException {
        Thread.sleep(300);
        return StandInServer.hits("game.example", REPORT).size() == count;
    }

    private IdAuthActivity idActivity(boolean expectedCancel) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(IdAuthActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check
        // instead of passing it.
        assertEquals(expectedCancel, intent.getBooleanExtra("isCancel", !expectedCancel));
        return Robolectric.buildActivity(IdAuthActivity.class, intent).setup().get();
    }

    @Test
    public void firstReportAsksForIdThatMayBeSkippedThenOneThatMayNot() throws Exception {
        // startCommand sends the first report; its reply asks for a skippable ID check, sets both
        // static flags and stores the last online time.
        OnlineService service = Robolectric.buildService(OnlineService.class).create().startCommand(0, 1).get();
        assertTrue(reports(1));
        assertTrue(StandInServer.until(() -> HYSDK_Lite.idAuthShown));
        assertTrue(HYSDK_Lite.skippableIdAuthShown);
        assertTrue(prefs.getLong("last_online_time", 0) > 0);
        IdAuthActivity skippable = idActivity(true);
        // Clicking close on the skippable dialog finishes its activity once the looper runs.
        ShadowDialog.getLatestDialog().findViewById(id("iv_close")).performClick();
        SdkTestSupport.advance(0);
        assertTrue(skippable.isFinishing());

        // ten minutes on: verify 1, but this process has asked already
        SdkTestSupport.advance(TEN_MINUTES);
        assertTrue(reports(2));
        // No extra report arrives, and no activity starts, because idAuthShown is already true in
        // this process.
        assertTrue(stillReports(2));
        SdkTestSupport.advance(0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // a new process is asked again, and now the dialog cannot be skipped
        HYSDK_Lite.idAuthShown = false;
        // With the flag cleared, reportOnline asks again and saves showid; the dialog now has its
        // close button hidden and cannot be cancelled.
        service.reportOnline();
        assertTrue(StandInServer.until(() -> HYSDK_Lite.idAuthShown));
        assertTrue(prefs.getBoolean("showid", false));
        idActivity(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(id("iv_close")).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void verify3EndsTheGameAndTheService() {
        OnlineService service = Robolectric.buildService(OnlineService.class).create().get();
        // Sends at most seven reports one by one, stopping once gameExited is set; advance(0) runs
        // the work each reply posts.
        for (int i = 1; i <= 7 && !HYSDK_Lite.gameExited; i++) {
            service.reportOnline();
            assertTrue(reports(i));
            SdkTestSupport.advance(0);
        }
        assertTrue(StandInServer.until(() -> HYSDK_Lite.gameExited));
        // Ending the game also makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void lifecyclePausesResumesAndStopsTheOnlineTime() throws Exception {
        prefs.edit().putString("channel", "").commit(); // activated before: init sends nothing
        HYSDK_Lite.init(Robolectric.buildActivity(Activity.class).setup().get(), new InitCallback() {
            @Override
            public void onInitSuccess() {
            }

            @Override
            public void onInitError(String error) {
            }
        });
        HYSDK_Lite.loggedIn = true;
        HYSDK_Lite.idAuthShown = true; // asked for ID already: the reports' verify changes nothing
        OnlineService service = Robolectric.buildService(OnlineService.class).create().startCommand(0, 1).get();
        assertTrue(reports(1));
        assertTrue(StandInServer.until(() -> prefs.getLong("last_online_time", 0) > 0));

        HYSDK_Lite.onStop(); // 10005: paused
        assertTrue(prefs.getLong("pause_online_time", 0) > 0);
        SdkTestSupport.advance(TEN_MINUTES);
        assertTrue(stillReports(1));

        // The activity manager is made to list OnlineService as running before onRestart is
        // called.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OnlineService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        HYSDK_Lite.onRestart(); // 10006: resumed, the next report when the ten minutes are full
        // One second after resuming nothing more is sent; the next report comes only after another
        // full ten minutes.
        SdkTestSupport.advance(1000);
        assertTrue(stillReports(1));
        SdkTestSupport.advance(TEN_MINUTES);
        assertTrue(reports(2));

        HYSDK_Lite.onDestroy(); // 10007: stopped
        // onDestroy stops the service and clears loggedIn.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(HYSDK_Lite.loggedIn);
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
