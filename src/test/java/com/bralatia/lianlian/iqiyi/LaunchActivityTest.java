/*
 * Robolectric tests of LaunchActivity: asking for permissions, checking the network, downloading
 * the game's files from the WEB host or a RES mirror, and starting MainActivity. Each test starts
 * StandInServer, resets the static Path.FORMAL_PATH and the error flag, then launches with launch,
 * with or without a grant. gameScreen waits for the MainActivity intent among started activities,
 * and game maps a file name to where the downloaded copy is saved. Hosts are taken down through
 * StandInServer.down or answered through register to reach each fallback, the failure dialog and
 * the monitor report.
 */
package com.bralatia.lianlian.iqiyi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Parallel to GRANTED and DENIED: each result array has one entry per permission, in this
     * order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
    static final String WEB = "web.app.example", RES = "res.app.example";
    /**
     * 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    static final int[] GRANTED = {0, 0, 0}, DENIED = {-1, -1, -1};

    @Before
    public void setUp() {
        StandInServer.start();
        // FORMAL_PATH is static and several tests expect it switched to a mirror, so it is put
        // back to the getPath() value first.
        Path.FORMAL_PATH = Path.getPath();
        // A failed download ends the app (its dialog's only button exits), so the flag is never
        // cleared in a run; tests start from a fresh launch.
        ReflectionHelpers.setStaticField(LaunchActivity.class, "isError", false);
    }

    /** Opens the launch screen and answers its permission request as the user would. */
    static LaunchActivity launch(boolean grant) {
        // The activity asks for permissions during setup, with request code 1, as the first test
        // checks.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        if (grant) {
            // Granted on the application first, so a permission check the activity makes later
            // agrees with the GRANTED results.
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
            activity.onRequestPermissionsResult(1, PERMISSIONS, GRANTED);
        }
        return activity;
    }

    /** The game screen's intent once LaunchActivity starts it (other starts skipped), or null. */
    static Intent gameScreen(LaunchActivity activity) {
        // A one-element array lets the lambda record the intent it finds.
        Intent[] found = new Intent[1];
        StandInServer.until(() -> {
            // Drains every started intent, skipping those with no component or another class, and
            // stops at the first MainActivity.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static File game(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("LL"), RES + "/ONLINE_TEST_TEST/" + name);
    }

    @Test
    public void grantedLaunch_activatesDownloadsEveryFileAndOpensTheGame() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, GRANTED);

        Intent intent = gameScreen(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The activation report is a POST to pass_back whose body carries action_type 1.
        StandInServer.Hit active = StandInServer.await("tools.app.example", "/api/v2/pass_back");
        assertEquals("POST", active.method);
        assertTrue(active.body(), active.body().contains("\"action_type\":1"));
        // Each file must match stubs/www byte for byte and be fetched from the formal path exactly
        // once.
        for (String name : new String[]{"index.html", "version-791265251b1e1969dd9eb7be9c92ab18.json",
                "index-20200413.js", "libs/egret.js", "libs/main.js", "game.css"}) {
            assertArrayEquals(name, Files.readAllBytes(Paths.get("stubs/www", name)), Files.readAllBytes(game(name).toPath()));
            assertEquals(name, 1, StandInServer.hits(WEB, "/ONLINE_FORMAL_HY_2020_04_13/ANDROID_FORMAL/" + name).size());
        }
        assertTrue(new File(activity.getExternalFilesDir("LL"), ".nomedia").exists());
        // With nothing down, FORMAL_PATH stays on the WEB host.
        assertEquals("https://" + WEB + "/ONLINE_FORMAL_HY_2020_04_13/ANDROID_FORMAL/", Path.FORMAL_PATH);
    }

    @Test
    public void formalPathDown_mirrorsOfTheBundledThenTheLocalIndexAreUsed() {
        // WEB unreachable: with no saved index.html, the bundled one sends the app to
        // RES/ONLINE_TEST_TEST.
        StandInServer.down.add(WEB);
        // No local index.html yet: the bundled web/index.html names the mirror.
        assertNotNull(gameScreen(launch(true)));
        assertFalse(StandInServer.hits(RES, "/ONLINE_TEST_TEST/index.html").isEmpty());
        assertEquals("https://" + RES + "/ONLINE_TEST_TEST/", Path.FORMAL_PATH);
        assertTrue(game("libs/main.js").exists());

        // Next start (a new process): the saved index.html lists the site (down), then its mirror.
        StandInServer.hits.clear();
        // Simulates a fresh process, since FORMAL_PATH still holds the mirror chosen above.
        Path.FORMAL_PATH = Path.getPath();
        // No grant this time; the same application still holds the permissions granted by the
        // first launch.
        assertNotNull(gameScreen(launch(false)));
        assertFalse(StandInServer.hits(WEB, "/ONLINE_FORMAL_HY_2020_04_13/ANDROID_FORMAL/index.html").isEmpty());
        assertFalse(StandInServer.hits(RES, "/mirror/index.html").isEmpty());
        // On this start the bundled mirror is not used; the saved index.html's mirror, RES/mirror,
        // is.
        assertEquals(0, StandInServer.hits(RES, "/ONLINE_TEST_TEST/").size());
        assertEquals("https://" + RES + "/mirror/", Path.FORMAL_PATH);
    }

    @Test
    public void formalPathServesOnlyIndexHtml_theFilesAndTheGameComeFromTheMirror() {
        // WEB answers index.html with the stubs copy and returns null for every other path, so the
        // files must come from the mirror.
        StandInServer.register(WEB, hit -> hit.path.endsWith("/index.html")
                ? new StandInServer.Answer(200, "text/html", Files.readAllBytes(Paths.get("stubs/www/index.html"))) : null);
        assertNotNull(gameScreen(launch(true)));
        assertTrue(game("libs/main.js").exists());
        assertFalse(StandInServer.hits(RES, "/mirror/libs/main.js").isEmpty());
        assertEquals("https://" + RES + "/mirror/", Path.FORMAL_PATH);
    }

    @Test
    public void everySourceDown_failureDialogAndMonitorReport_noGameScreen() {
        StandInServer.down.add(WEB);
        StandInServer.down.add(RES);
        LaunchActivity activity = launch(true);
        // A failure to reach every source sends a monitor report with id 7 before the failure
        // dialog appears.
        StandInServer.Hit report = StandInServer.await("tools.app.example", "/api/v2/monitor");
        assertTrue(report.body(), report.body().contains("\"id\":7"));
        assertTrue(StandInServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("连接失败，请检查网络是否通畅！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No started intent names a component, so the game screen was never opened.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }

    @Test
    public void noNetwork_dialogAndNothingElse() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection: the app shows the connect dialog and never
        // asks for permissions.
        shadowOf(cm).setActiveNetworkInfo(null);
        LaunchActivity activity = launch(false);
        assertEquals("请连接互联网！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionsDenied_askedAgain_thenTheSettingsDialog() {
        LaunchActivity activity = launch(false);
        // A first denial (code 1) brings an explanation dialog; its positive button asks again
        // with code 2.
        activity.onRequestPermissionsResult(1, PERMISSIONS, DENIED);
        assertEquals("继续运行需您授权，是否继续？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A second denial brings the settings dialog; its positive button opens this app's details
        // page in Settings.
        activity.onRequestPermissionsResult(2, PERMISSIONS, DENIED);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("请在设置-应用-本应用-权限中开启"));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the click posted before the next assertion reads its effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
