package com.qualafen.crashreporter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualafen.crashreporter.core.block.BlockHandler;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.generic.CrashReportParamsBuilder;
import com.qualafen.crashreporter.utils.JobManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Shared set-up of the crash reporter's tests. */
public final class CrashTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the server and undoes xCrash's once-per-process set-up, as a new app process would
     * start; its Java handler then passes crashes on (raiseSignal) instead of ending the JVM.
     */
    public static void start() {
        StandInServer.start();
        ReflectionHelpers.setStaticField(xcrash.XCrash.class, "initialized", false);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public static CrashReportParams params() {
        return new CrashReportParamsBuilder().setV("2.0.7").setAppId("app-7").setPf("2").setP("22")
                .setP1("110").setAnrEnable(true).setRaiseSignal(true).build();
    }

    public static void init() {
        CrashReporter.getInstance().init(app(), params());
    }

    /** Wi-Fi, else a mobile network. */
    public static void wifi(boolean on) {
        int type = on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Waits until the reporter's background jobs posted so far have run. */
    public static void drainJobs() {
        AtomicBoolean done = new AtomicBoolean();
        JobManager.getInstance().postRunnable(() -> done.set(true));
        StandInServer.until(done::get);
    }

    /** Takes the block monitor off the main looper (it outlives a test). */
    public static void stop() {
        try {
            BlockHandler.getInstance().stop();
        } catch (NullPointerException notStarted) {
        }
    }

    private CrashTestSupport() {
    }
}
