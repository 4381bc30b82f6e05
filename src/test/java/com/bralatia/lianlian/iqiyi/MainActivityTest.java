/*
 * Robolectric tests of MainActivity on a game screen opened by GameScreen. One test sends game
 * calls through NativeLauncher.callNative and checks requests on StandInServer and answers sent
 * back to the game. The other drives the lifecycle and checks activityIsPause, the launcher's
 * state, EventBus codes and the GDTAction log.
 */
package com.bralatia.lianlian.iqiyi;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.nordevik.common.EventMessage;
import com.nordevik.SdkTestSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Codes of the EventMessages posted while this test object is registered with EventBus, in
     * arrival order.
     */
    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(EventMessage message) {
        events.add(message.getCode());
    }

    @Test
    public void gameCalls_reachTheirPart_andTheAnswersReachTheGame() throws Exception {
        MainActivity activity = GameScreen.open().get();
        // The scripts list shows the three scripts were loaded, in this order.
        assertEquals("running", activity.launcher.state);
        assertEquals("[index-20200413.js, libs/egret.js, libs/main.js]", activity.launcher.scripts.toString());

        // The share report goes out for a signed-in user.
        SdkTestSupport.storeUser("7");
        // callNative returns true when the app has a handler for the name, whatever the handler
        // then does.
        assertTrue(activity.launcher.callNative("shareReport", "{\"title\":\"标题\",\"link\":\"https://l.example/x\",\"stype\":2}"));
        StandInServer.Hit share = StandInServer.await("game.sdk.example", "/report");
        assertTrue(share.query, share.query.contains("counter=share"));

        // A malformed value is caught and logged.
        assertTrue(activity.launcher.callNative("showRewardVideoAd", "{\"codeId\":\"c1\"}"));
        assertTrue(activity.launcher.callNative("showRewardVideoAd", "{\"codeId\":\"945\",\"userId\":\"u1\",\"amount\":3,"
                + "\"rewardName\":\"金币\",\"mediaExtra\":\"x\"}"));
        // Moves the clock past the reward video's length, so the ad finishes and its result is
        // sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(TTRewardVideoAd.VIDEO_MS));
        assertEquals("true", GameScreen.sent(activity, "rewardVideoResult"));

        // userLogin passes its JSON to the game unchanged as onLoginSuccess.
        activity.userLogin("{\"hy_id\":\"7\"}");
        assertEquals("{\"hy_id\":\"7\"}", GameScreen.sent(activity, "onLoginSuccess"));
    }

    @Test
    public void pauseAndResume_switchActivityIsPause_andReachTheSdk() throws Exception {
        ActivityController<MainActivity> controller = GameScreen.open();
        MainActivity activity = controller.get();
        assertFalse(activity.activityIsPause);
        // Registered only for this test and unregistered in finally, so no other test sees these
        // events.
        EventBus.getDefault().register(this);
        try {
            controller.pause().stop();
            assertTrue(activity.activityIsPause);
            assertEquals("paused", activity.launcher.state);
            assertEquals("[10005]", events.toString());
            // Cleared so get(0) is the first GDTAction log after the resume.
            ShadowLog.clear();
            controller.restart().start().resume();
            assertFalse(activity.activityIsPause);
            assertEquals("running", activity.launcher.state);
            assertTrue(ShadowLog.getLogsForTag("GDTAction").get(0).msg.contains("START_APP"));
            controller.pause().stop().destroy();
            // Each pause adds one 10005 and destroy adds 10007.
            assertEquals("[10005, 10005, 10007]", events.toString());
            assertEquals("destroyed", activity.launcher.state);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
