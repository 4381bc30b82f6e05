/*
 * Drives the game's native video calls (loadAndPlayVideo, pauseVideo, setVideoW/H/X/Y) through the
 * launcher. It checks what the game is told back and how the SurfaceView is sized and placed. The
 * shadow media player is hooked at creation, so each test can choose the video size by setting
 * videoSize before loading. Local files get a duration registered with the shadow. A relative URL
 * must instead be fetched from the resource host into the app's LL cache.
 */
package com.bralatia.lianlian.iqiyi;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoTest {
    private MainActivity activity;
    /**
     * The create listener reads this array when each player is made, so assigning a new array
     * before a load sets the next player's size.
     */
    private int[] videoSize = {1280, 720};
    /**
     * This is the most recently created player, kept so the tests can ask whether it is playing.
     */
    private android.media.MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        activity = GameScreen.open().get();
        // Robolectric's player decodes nothing: each new player gets the size of the video the test names.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            player = mp;
            ReflectionHelpers.setField(shadow, "videoWidth", videoSize[0]);
            ReflectionHelpers.setField(shadow, "videoHeight", videoSize[1]);
        });
    }

    /** A local video of the given duration, registered with the media player shadow. */
    private File video(String name, int durationMs) throws Exception {
        // The bytes come from the stub intro video. The duration the player reports comes from the
        // media info registered below, not from the file.
        File file = new File(activity.getFilesDir(), name);
        Files.copy(Paths.get("stubs/www/video/intro.mp4"), file.toPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    private void call(String name, String value) {
        // callNative must report the call as handled. Idling the main looper then runs any work it
        // posted before the test asserts.
        assertTrue(activity.launcher.callNative(name, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String load(String url, boolean autoPlay) {
        // autoPlay and loop are sent as the strings "true"/"false", not as JSON booleans.
        return "{\"url\":\"" + url + "\",\"autoPlay\":\"" + autoPlay + "\",\"loop\":\"false\"}";
    }

    @Test
    public void localFile_reportsItsInfo_playsAndPauses() throws Exception {
        File file = video("a.mp4", 1200);
        call("loadAndPlayVideo", load(file.getAbsolutePath(), true));
        // Right after loading, the playing state reported is "false". It only turns "true" after
        // the 500 ms idle below.
        assertEquals("false", activity.launcher.lastReceived("videoPlayingState"));
        // The info string is path;duration;width;height. Here that is the absolute path, 1200 ms
        // from the registered info, and 1280×720 from the create listener.
        assertEquals(file.getAbsolutePath() + ";1200;1280;720", GameScreen.sent(activity, "onGetVideoInfo"));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("true", activity.launcher.lastReceived("videoPlayingState"));

        call("pauseVideo", "");
        assertFalse(player.isPlaying());
        assertEquals("false", activity.launcher.lastReceived("videoPlayingState"));
        // Pausing must not be reported as the end of the video.
        assertEquals(null, activity.launcher.lastReceived("videoEndCallBack"));
    }

    @Test
    public void relativePathNotCached_isDownloadedIntoTheLLCache() throws Exception {
        call("loadAndPlayVideo", load("video/intro.mp4", false));
        // Expected cache layout: the app's external "LL" directory, then host, then the
        // ONLINE_TEST_TEST prefix, then the relative path.
        File cached = new File(activity.getExternalFilesDir("LL"), "res.app.example/ONLINE_TEST_TEST/video/intro.mp4");
        // The download is asynchronous, so the file is polled for.
        assertTrue(StandInServer.until(cached::exists));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/video/intro.mp4")), Files.readAllBytes(cached.toPath()));
        // Exactly one request reaches the resource host for this file.
        assertEquals(1, StandInServer.hits("res.app.example", "/ONLINE_TEST_TEST/video/intro.mp4").size());
    }

    @Test
    public void boxSizeAndPosition_followTheFitRules() throws Exception {
        // The SurfaceView is the first child of the first child of the content view.
        SurfaceView surface = (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Portrait 720×1000 in a 360×640 dp box (density 1): fit by height, centred by a negative left margin.
        videoSize = new int[]{720, 1000};
        call("loadAndPlayVideo", load(video("p.mp4", 1000).getAbsolutePath(), false));
        call("setVideoW", "360");
        call("setVideoH", "640");
        // 720×1000 fitted to height 640 gives width 720·640/1000 = 460.8, which rounds to 461.
        // Centring in 360 gives (360 − 461)/2 = −50, truncated toward zero.
        assertBox(surface, 461, 640, -50, 0);
        call("setVideoX", "10");
        call("setVideoY", "100");
        // After X 10 and Y 100, the left margin is the stored x of 10 and the top is 50.
        assertBox(surface, 461, 640, 10, 50);
        call("setVideoH", "640");
        // Setting the height again recomputes the fit. Left becomes x plus the centring offset, 10
        // − 50 = −40, and top returns to 0.
        assertBox(surface, 461, 640, -40, 0);

        // Portrait 720×1600: fit by width, cropped evenly at the top and the bottom.
        videoSize = new int[]{720, 1600};
        call("loadAndPlayVideo", load(video("q.mp4", 1000).getAbsolutePath(), false));
        // 720×1600 fitted to width 360 gives height 1600·360/720 = 800. The (640 − 800)/2 = −80
        // top margin crops evenly. Left keeps the stored 10.
        assertBox(surface, 360, 800, 10, -80);

        // Landscape: the box as given, at the stored top margin.
        videoSize = new int[]{1280, 720};
        call("loadAndPlayVideo", load(video("l.mp4", 1000).getAbsolutePath(), false));
        // A landscape video takes the 360×640 box unchanged at left 0 and the stored top 50.
        assertBox(surface, 360, 640, 0, 50);
    }

    private static void assertBox(SurfaceView surface, int width, int height, int left, int top) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // All four values are compared as one string, so a failure shows the whole box at once.
        assertEquals(width + "x" + height + " at " + left + "," + top, p.width + "x" + p.height + " at " + p.leftMargin + "," + p.topMargin);
    }
}
