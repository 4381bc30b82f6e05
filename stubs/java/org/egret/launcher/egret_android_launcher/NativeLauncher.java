// Stand-in for the Egret Android launcher (an HTML5 game engine runtime not available here).
// No JavaScript runs and nothing is drawn: it reads the game's entry page and the scripts it would
// load from the local copies, keeps the native calls the app registers, lets the game's side (a
// test, the start command) make those calls by name, and records what the app sends back.
package org.egret.launcher.egret_android_launcher;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeLauncher {

    /** The game's side: hears each message the app sends to the game. */
    public interface GameListener {
        void onMessage(String name, String value);
    }

    private static final String TAG = "NativeLauncher";
    private static final Pattern SCRIPT = Pattern.compile("src=\"([^\"]+\\.js)\"");
    private static final Pattern LIB = Pattern.compile("loadLib\\(\"([^\"]+\\.js)\"\\)");

    /** Set by whoever plays the game's side; null when nobody listens. */
    public static GameListener gameListener;

    private final FrameLayout view;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new LinkedHashMap<>();
    /** Every message the app sent to the game, as {name, value}. */
    public final List<String[]> received = new ArrayList<>();
    /** The scripts of the game found next to its entry page, in load order. */
    public final List<String> scripts = new ArrayList<>();
    public String baseUrl;
    public String state = "created";

    public NativeLauncher(Context context) {
        view = new FrameLayout(context);
    }

    public View getView() {
        return view;
    }

    /** Starts the game from its local entry page; false when the page can't be read. */
    public boolean startRuntime(File entry, String baseUrl) {
        this.baseUrl = baseUrl;
        scripts.clear();
        try {
            String html = read(entry);
            Matcher script = SCRIPT.matcher(html);
            while (script.find()) {
                File file = new File(entry.getParentFile(), script.group(1));
                if (!file.exists()) {
                    Log.w(TAG, "missing script " + file);
                    continue;
                }
                scripts.add(script.group(1));
                Matcher lib = LIB.matcher(read(file));
                while (lib.find()) {
                    if (new File(entry.getParentFile(), lib.group(1)).exists()) {
                        scripts.add(lib.group(1));
                    } else {
                        Log.w(TAG, "missing lib " + lib.group(1));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "can't read the game's entry " + entry, e);
            state = "error";
            return false;
        }
        state = "running";
        Log.d(TAG, "game started from " + entry + " at " + baseUrl + " with " + scripts);
        return true;
    }

    private static String read(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    /** The app's message to the game. */
    public void callExternalInterface(String name, String value) {
        received.add(new String[]{name, value});
        if (gameListener != null) {
            gameListener.onMessage(name, value);
        }
    }

    /** The game's side: makes the native call registered under that name; false if none is. */
    public boolean callNative(String name, String value) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null || !"running".equals(state)) {
            Log.w(TAG, "no native call " + name + " (" + state + ")");
            return false;
        }
        callback.callback(value);
        return true;
    }

    /** The last value the app sent to the game under that name, or null. */
    public String lastReceived(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i)[0].equals(name)) return received.get(i)[1];
        }
        return null;
    }

    public void onPause() {
        if ("running".equals(state)) state = "paused";
    }

    public void onResume() {
        if ("paused".equals(state)) state = "running";
    }

    public void onDestroy() {
        state = "destroyed";
        interfaces.clear();
    }
}
