package com.bralatia.lianlian.iqiyi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.nordevik.SdkTestSupport;

import org.egret.launcher.egret_android_launcher.NativeLauncher;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the game screen opened over the launch files, where LaunchActivity leaves them, with
 * the permissions the user granted at launch and the stand-in server started.
 */
public final class GameScreen {
    public static ActivityController<MainActivity> open() throws Exception {
        SdkTestSupport.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Path.FORMAL_PATH = Path.getPath();
        java.nio.file.Path www = Paths.get("stubs/www");
        java.nio.file.Path dir = RuntimeEnvironment.getApplication().getExternalFilesDir("LL").toPath()
                .resolve(Path.RESOURCE_URI + "/" + Path.ANDROID_FORMAL);
        List<java.nio.file.Path> files;
        try (Stream<java.nio.file.Path> walk = Files.walk(www)) {
            files = walk.filter(Files::isRegularFile).filter(f -> !f.toString().endsWith(".mp4")).collect(Collectors.toList());
        }
        for (java.nio.file.Path file : files) {
            java.nio.file.Path to = dir.resolve(www.relativize(file).toString());
            Files.createDirectories(to.getParent());
            Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static NativeLauncher launcher(MainActivity activity) {
        return activity.launcher;
    }

    /** Idles the main looper, then gives the last value the app sent the game under that name. */
    static String sent(MainActivity activity, String name) {
        StandInServer.until(() -> activity.launcher.lastReceived(name) != null);
        return activity.launcher.lastReceived(name);
    }

    private GameScreen() {
    }
}
