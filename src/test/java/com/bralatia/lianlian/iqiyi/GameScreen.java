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

import standin.StandInServer;

/** Test helper: the game screen opened over the launch files, where LaunchActivity leaves them. */
final class GameScreen {
    static ActivityController<MainActivity> open() throws Exception {
        SdkTestSupport.reset();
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

    /** Idles the main looper, then gives the last value the app sent the game under that name. */
    static String sent(MainActivity activity, String name) {
        StandInServer.until(() -> activity.launcher.lastReceived(name) != null);
        return activity.launcher.lastReceived(name);
    }

    private GameScreen() {
    }
}
