/*
 * The stand-in server's answers for GameHosts (see StandInServer): the game's launch files from
 * stubs/www/ at Path.FORMAL_PATH, at Path.RESOURCE_URL + ANDROID_FORMAL (the bundled index.html's
 * mirror, also where DownLoadFile fetches the video cache) and at the mirror the served
 * index.html lists. (LaunchActivity's device activation, tools.app.example, is AppHosts'.)
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

final class GameHosts {
    static final Path WWW = Paths.get("stubs/www").toAbsolutePath().normalize();

    static void register() {
        StandInServer.register("web.app.example", site("/ONLINE_FORMAL_HY_2020_04_13/ANDROID_FORMAL/"));
        StandInServer.register("res.app.example", site("/ONLINE_TEST_TEST/", "/mirror/"));
    }

    /** Serves stubs/www/ under each of the given roots (GET only). */
    static StandInServer.Handler site(String... roots) {
        return hit -> {
            for (String root : roots) {
                if (!hit.method.equals("GET") || !hit.path.startsWith(root)) continue;
                Path file = WWW.resolve(hit.path.substring(root.length())).normalize();
                if (!file.startsWith(WWW) || !Files.isRegularFile(file)) return null;
                return new StandInServer.Answer(200, type(file.toString()), Files.readAllBytes(file));
            }
            return null;
        };
    }

    private static String type(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private GameHosts() {
    }
}
