/*
 * Exercises ADUtils.loadRewardVideoAd against the ad SDK classes and StandInServer. RewardListener
 * callbacks are recorded in results, the ltype of each report posted to /report on
 * api.sdkhost.example is read back, and the monitor endpoint on tools.app.example is checked. The
 * three tests cover a full play with its reward, an empty code id that fails and goes to the
 * monitor, and a skipped video that fails without a reward verify.
 */
package com.ralvotix;

import android.app.Activity;
import android.provider.Settings;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ADUtilsTest {
    private Activity activity;
    private final List<String> results = new ArrayList<>();
    private final ADUtils.RewardListener listener = new ADUtils.RewardListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFail() {
            results.add("fail");
        }
    };

    @Before
    public void setUp() {
        StandInServer.start();
        // isShowMap is static, so it is cleared so that a request left from an earlier test cannot
        // make this test's request look as if it were already running.
        ADUtils.isShowMap.clear();
        // as on a device: the SDK's report sends the ANDROID_ID, which Robolectric leaves unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Collects the ltype from each /report hit's data field in arrival order. A data field that is
     * not JSON or has no ltype adds -1, so that hit still counts in the list.
     */
    private static List<Integer> reportedLtypes() {
        List<Integer> ltypes = new ArrayList<>();
        for (StandInServer.Hit hit : StandInServer.hits("api.sdkhost.example", "/report")) {
            try {
                ltypes.add(new JSONObject(hit.field("data")).getInt("ltype"));
            } catch (JSONException e) {
                ltypes.add(-1);
            }
        }
        return ltypes;
    }

    @Test
    public void rewardVideoPlaysToTheEndAndIsReported() throws Exception {
        ADUtils.loadRewardVideoAd(activity, "945000001", "u1", 5, "金币", "extra", listener);
        // a second request for the same code id while the first runs is ignored
        ADUtils.loadRewardVideoAd(activity, "945000001", "u1", 5, "金币", "extra", listener);
        // Runs the load that was posted to the main looper; after it, an ad must be on screen.
        ShadowLooper.idleMainLooper();
        assertTrue(TTRewardVideoAd.playing() != null);
        // Advancing VIDEO_MS (15000 ms) fires the ad's end task: video complete, reward verify,
        // then close, and this must give exactly one success.
        ShadowLooper.idleMainLooper(TTRewardVideoAd.VIDEO_MS, TimeUnit.MILLISECONDS);

        assertEquals(List.of("success"), results);
        // the show (ltype 1) and reward verify (ltype 3) reports
        assertTrue(StandInServer.until(() -> reportedLtypes().containsAll(List.of(1, 3))));
        assertTrue(StandInServer.hits("tools.app.example", "/api/v2/monitor").isEmpty());
    }

    @Test
    public void loadErrorFailsAndGoesToTheMonitor() throws Exception {
        // An empty code id makes the SDK loader answer onError; await is needed because the
        // monitor post arrives asynchronously.
        ADUtils.loadRewardVideoAd(activity, "", "u1", 5, "金币", "", listener);
        StandInServer.Hit monitor = StandInServer.await("tools.app.example", "/api/v2/monitor");

        assertEquals(List.of("fail"), results);
        JSONObject report = new JSONObject(monitor.body());
        assertEquals(8, report.getInt("id"));
        assertEquals("rewardvideo-loaderror", report.getString("tag"));
        assertTrue(ADUtils.isShowMap.isEmpty());
    }

    @Test
    public void skippedVideoFailsWithoutReward() throws Exception {
        ADUtils.loadRewardVideoAd(activity, "945000002", "u1", 5, "金币", "", listener);
        ShadowLooper.idleMainLooper();
        // skip removes the pending end task, so idling for the full VIDEO_MS afterwards fires no
        // reward verify; the skip and the close must give the single fail.
        TTRewardVideoAd.playing().skip();
        ShadowLooper.idleMainLooper(TTRewardVideoAd.VIDEO_MS, TimeUnit.MILLISECONDS);

        // one failure for the one request
        assertEquals(List.of("fail"), results);
        // Waiting for the monitor post gives report uploads time to arrive before the check that
        // no ltype 3 was sent.
        StandInServer.await("tools.app.example", "/api/v2/monitor");
        assertTrue(!reportedLtypes().contains(3));
    }
}
