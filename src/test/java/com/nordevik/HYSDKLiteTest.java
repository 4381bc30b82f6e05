/*
 * Exercises the SDK's static entry points (init, third-party login, and the share and ad reports)
 * against StandInServer under Robolectric. Each test starts from SdkTestSupport.reset, which
 * clears the SDK's singletons and static flags and returns the application. The callbacks append
 * plain strings to one shared list, so outcomes are compared as text. Work the SDK posts to the
 * main looper runs only when a test calls SdkTestSupport.advance. Server replies arrive on other
 * threads, so checks on them poll with StandInServer.until or await.
 */
package com.nordevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.nordevik.common.UserInfoStore;
import com.nordevik.interfaceListener.InitCallback;
import com.nordevik.interfaceListener.LoginCallback;
import com.nordevik.service.OnlineService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HYSDKLiteTest {
    /**
     * The application returned by reset, used for preference, permission and started-service
     * checks.
     */
    private Application app;
    /**
     * Each callback outcome in arrival order, such as "init ok" or "login error <text>"; a test
     * clears it between two inits so the second run is checked on its own.
     */
    private final List<String> results = new ArrayList<>();

    /** An activity whose assets hold no sdkConfig.ini. */
    public static class NoConfigActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    private final InitCallback initCallback = new InitCallback() {
        @Override
        public void onInitSuccess() {
            results.add("init ok");
        }

        @Override
        public void onInitError(String error) {
            results.add("init error " + error);
        }
    };

    private final LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLoginSuccess(String player) {
            results.add("login ok " + player);
        }

        @Override
        public void onLoginError(String error) {
            results.add("login error " + error);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Needed before every test because SDK state lives in statics; reset also grants
        // phone-state and storage permissions, so init does not stop to ask for them.
        app = SdkTestSupport.reset();
    }

    /**
     * Builds a fully set-up activity of the given type, runs init on it, then runs the main-looper
     * tasks due within 500 ms so the SDK's delayed posts take effect.
     */
    private void init(Class<? extends Activity> type) {
        HYSDK_Lite.init(Robolectric.buildActivity(type).setup().get(), initCallback);
        SdkTestSupport.advance(500);
    }

    @Test
    public void initActivatesTheChannelAndReportsSuccess() throws Exception {
        init(Activity.class);
        // await blocks until the activation request reaches the host; it carries game id 1001 from
        // the config.
        StandInServer.Hit hit = StandInServer.await("game.sdk.example", "/app/repact");
        assertEquals("1001", hit.field("gameid"));
        assertTrue(StandInServer.until(() -> results.contains("init ok")));
        // the activated channel is kept: the next init sends nothing and succeeds at once
        StandInServer.hits.clear();
        results.clear();
        init(Activity.class);
        // The sleep gives any stray network call time to land before the hit list is read, and
        // advance(0) runs callbacks already posted.
        Thread.sleep(300);
        SdkTestSupport.advance(0);
        assertTrue(StandInServer.hits("game.sdk.example", "/app/repact").isEmpty());
        assertEquals("[init ok]", results.toString());
    }

    @Test
    public void initAsksForMissingPermissionsAndActivatesEvenWhenDenied() {
        // Storage is denied after reset granted it, so init must request it before activating.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HYSDK_Lite.init(activity, initCallback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(asked.requestedPermissions));
        SdkTestSupport.advance(500);
        // Activation waits for the permission answer: even after the looper runs, no activation
        // hit exists yet.
        assertTrue(StandInServer.hits("game.sdk.example", "/app/repact").isEmpty());

        // Feeding back a denial still lets init go on, and exactly one activation request follows.
        HYSDK_Lite.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        SdkTestSupport.advance(500);
        assertTrue(StandInServer.until(() -> results.contains("init ok")));
        assertEquals(1, StandInServer.hits("game.sdk.example", "/app/repact").size());
    }

    @Test
    public void initWithoutGameidFails() {
        init(NoConfigActivity.class);
        // This is the error text the SDK gives when the config has no game id, and the host's hit
        // list stays empty.
        assertEquals("init error gameid不能为空，请在sdkConfig.ini配置", results.get(0));
        assertTrue(StandInServer.hits("game.sdk.example", "/").isEmpty());
    }

    @Test
    public void initFailsWhenActivationFails() {
        // Marking the host down makes activation end in an error: the same text reaches the
        // callback and a toast, and no channel is saved in the userInfo preferences.
        StandInServer.down.add("game.sdk.example");
        init(Activity.class);
        assertTrue(StandInServer.until(() -> results.contains("init error 激活失败")));
        assertEquals("激活失败", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("channel", null));
    }

    @Test
    public void thirdPartyLoginStoresTheUserAndStartsTheOnlineService() throws Exception {
        // With a normal reply, the user JSON is stored encrypted with id 10001, loggedIn is set
        // and OnlineService is the next started service.
        HYSDK_Lite.thirdPartyLogin(app, "wx", "openid1", "nick", "{\"sex\":1}", loginCallback);
        SdkTestSupport.advance(500);
        assertTrue(StandInServer.until(() -> !results.isEmpty()));
        assertTrue(results.get(0), results.get(0).startsWith("login ok "));
        JSONObject user = new JSONObject(UserInfoStore.getInstance(app).getDecrypted(UserInfoStore.userInfoKey));
        assertEquals("10001", user.getString("id"));
        assertTrue(HYSDK_Lite.loggedIn);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(OnlineService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void thirdPartyLoginRefusedPassesTheBody() {
        // Builds a 3000-character value (300 × 10 digits) for the extra JSON; the test expects a
        // refusal whose body starts with {"code":0, handed to the callback unchanged.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            big.append("0123456789");
        }
        HYSDK_Lite.thirdPartyLogin(app, "wx", "openid1", "nick", "{\"big\":\"" + big + "\"}", loginCallback);
        SdkTestSupport.advance(500);
        assertTrue(StandInServer.until(() -> !results.isEmpty()));
        assertTrue(results.get(0), results.get(0).startsWith("login error {\"code\":0"));
        // Nothing is stored: the decrypted user entry reads back empty and no service is started.
        assertEquals("", UserInfoStore.getInstance(app).getDecrypted(UserInfoStore.userInfoKey));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void thirdPartyLoginAnsweredWithAPageFails() {
        // register makes the host answer with an HTML page and status 200; a body that is not JSON
        // ends as a login error carrying the page text, and loggedIn stays false.
        StandInServer.register("game.sdk.example", hit -> StandInServer.Answer.text(200, "<html>系统维护中</html>"));
        HYSDK_Lite.thirdPartyLogin(app, "wx", "openid1", "nick", "", loginCallback);
        SdkTestSupport.advance(500);
        assertTrue(StandInServer.until(() -> !results.isEmpty()));
        assertEquals("[login error <html>系统维护中</html>]", results.toString());
        assertFalse(HYSDK_Lite.loggedIn);
    }

    @Test
    public void shareReportNeedsAStoredUser() throws Exception {
        // Without a stored user the report is refused by toast. After storeUser("555") it is sent
        // once, and its data JSON holds uid 555, the title percent-encoded as UTF-8, and stype 2.
        // The stored uutoken u555 goes as a form field.
        HYSDK_Lite.shareReport(app, "标题", "https://x.example/a?b=1", 2);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        SdkTestSupport.storeUser("555");
        HYSDK_Lite.shareReport(app, "标题", "https://x.example/a?b=1", 2);
        StandInServer.Hit hit = StandInServer.await("game.sdk.example", "/report");
        JSONObject data = new JSONObject(hit.field("data"));
        assertEquals("555", data.getString("uid"));
        assertEquals("%E6%A0%87%E9%A2%98", data.getString("title"));
        assertEquals(2, data.getInt("stype"));
        assertEquals("u555", hit.field("uutoken"));
        assertEquals(1, StandInServer.hits("game.sdk.example", "/report").size());
    }

    @Test
    public void showADReportReachesTheServer() throws Exception {
        SdkTestSupport.storeUser("556");
        // The ad report goes to a second host but still carries game id 1001 and stored uid 556,
        // alongside stype 1 and ltype 3.
        HYSDK_Lite.showADReport(app, 1, 3);
        StandInServer.Hit hit = StandInServer.await("api.sdkhost.example", "/report");
        JSONObject data = new JSONObject(hit.field("data"));
        assertEquals("556", data.getString("uid"));
        assertEquals(1, data.getInt("stype"));
        assertEquals(3, data.getInt("ltype"));
        assertEquals("1001", hit.field("gameid"));
    }
}
