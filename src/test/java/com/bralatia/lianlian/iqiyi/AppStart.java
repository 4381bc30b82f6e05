package com.bralatia.lianlian.iqiyi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not part of the test suite (surefire runs it only when named):
 * {@code mvn -q test -Dtest=AppStart -Dcalls=stubs/calls.txt}. Opens the app from its launcher
 * activity as a user does (permissions granted when asked), lets it download the game from the
 * stand-in server and open the game screen, then makes the game's calls listed in the file
 * ("name value", one a line, # for comments). Prints a line for each screen, dialog, toast and
 * notification shown, each call between the game and the app, and each request the server got.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the server is up before the app starts
public class AppStart {
    private Application app;
    private boolean printed;
    private int hits, dialogs, toasts;
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());

    private final PrintStream out = System.out;

    @Test
    public void run() throws Exception {
        // The app's own console output (its println and stack traces) goes to a file.
        PrintStream console = new PrintStream(new FileOutputStream("target/app-console.log"), true, "UTF-8");
        System.setOut(console);
        System.setErr(console);
        try {
            play();
        } finally {
            System.setOut(out);
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
            console.close();
        }
    }

    private void play() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        print("app " + app.getClass().getSimpleName());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                print("screen " + activity.getClass().getSimpleName());
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        NativeLauncher.gameListener = (name, value) -> print("game <- " + name + " " + value);
        // Robolectric's media player decodes nothing: here every source plays as a 3 s video. At each
        // end a looping player schedules its next pass twice (on restart, and after the event), so
        // its events double every pass; an event at the end drops the pending one first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleEventAtOffset(3000, (player, shadow) -> shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT));
            return info;
        });

        Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> launch = Robolectric.buildActivity(launcher, open).setup();
        grantAsked(launch.get());
        Intent game = null;
        for (long end = System.currentTimeMillis() + 30_000; game == null && System.currentTimeMillis() < end; ) {
            step();
            for (Intent i; game == null && (i = shadowOf(launch.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) game = i;
            }
        }
        if (game == null) {
            settle();
            print("no game screen");
            return;
        }
        launch.pause().stop();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, game).setup();
        grantAsked(main.get());
        settle();
        List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")), StandardCharsets.UTF_8);
        for (String line : calls) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "" : line.substring(space + 1);
            print("game -> " + line);
            if (!main.get().launcher.callNative(name, value)) print("  (no native call " + name + ")");
            settle();
            // a page the call opens (the pay page) is shown, then left with Back as a user leaves it
            for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() == null) continue;
                print("opens " + i.getComponent().getShortClassName() + " " + i.getExtras());
                Class<? extends Activity> page = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> shown = Robolectric.buildActivity(page, i).setup();
                settle();
                shown.get().onBackPressed();
                shown.pause().stop().destroy();
                main.resume();
                settle();
            }
        }
        main.pause().stop().destroy();
        settle();
        print("done");
    }

    /** Answers the activity's last permission request as a user who allows it. */
    private void grantAsked(Activity activity) {
        step();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) return;
        print("permissions asked " + Arrays.toString(asked.requestedPermissions).replace("android.permission.", "") + ": allowed");
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /** Lets the app run until 20 s of its time pass with nothing new to print. */
    private void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 40; ) {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /** Runs 500 ms of the app's time (25 ms of real time for the network), prints what came; true if anything did. */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        while (hits < StandInServer.hits.size()) {
            print("server <- " + StandInServer.hits.get(hits++));
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        while (dialogs < shown.size()) {
            Dialog dialog = shown.get(dialogs++);
            print(dialog instanceof AlertDialog
                    ? "dialog " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage()
                    : "dialog " + dialog.getClass().getSimpleName());
        }
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (notifications.add(n)) {
                print("notification " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        boolean any = printed;
        printed = false;
        return any;
    }

    private void print(String line) {
        printed = true;
        out.println(line);
    }
}
