/*
 * Robolectric tests that pass WeChat responses into WXEntryActivity the way the app receives them,
 * then check what reaches the game, the shared preferences and the StandInServer hosts. Before
 * each test the game screen is opened and its NativeLauncher kept, so lastReceived reads what the
 * app sent the game. fromWeChat turns a response into the incoming intent and auth builds a login
 * response; the tests cover a good code, a cancel, a refused code, an unreachable token host, a
 * share answer and a login with no WeChat present.
 */
package com.alvito.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bralatia.lianlian.iqiyi.MainActivity;
import com.bralatia.lianlian.iqiyi.GameScreen;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private MainActivity game;
    private NativeLauncher launcher;

    @Before
    public void open() throws Exception {
        // GameScreen.open resets the SDK, grants phone-state and storage permissions and copies
        // stubs/www into the app's files before building MainActivity, so each test starts from a
        // fresh game screen.
        game = GameScreen.open().get();
        launcher = GameScreen.launcher(game);
    }

    /** WeChat's answer as it reaches the app: an intent to WXEntryActivity carrying the response. */
    private static void fromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response's fields become the intent's extras, next to the message extras added
        // below.
        resp.toBundle(bundle);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        int version = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, pkg));
        // setup() drives the activity through create, start and resume with this intent.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "wechat_sdk_user_info";
        return resp;
    }

    /** Waits until the app has read WeChat's refusal of the code. */
    private static boolean tokenRefused() {
        // The tag and message are matched exactly, so they must stay spelled as the app logs them.
        return StandInServer.until(() -> ShadowLog.getLogsForTag("SDKPlatfrom").stream()
                .anyMatch(item -> item.msg.equals("JsonCOdeErr")));
    }

    @Test
    public void aCodeLogsInAndTheGameGetsTheUser() throws Exception {
        fromWeChat(auth(0, "0a1b2c3d4e5f6a7b8c9d"));
        // The SDK's login waits 500 ms for the OAID: the main looper's clock is moved on while waiting.
        assertTrue(StandInServer.until(() -> {
            // Each pass moves the main looper's clock on 100 ms, so the 500 ms wait ends after
            // about five passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return launcher.lastReceived("onLoginSuccess") != null;
        }));
        JSONObject user = new JSONObject(launcher.lastReceived("onLoginSuccess"));
        assertEquals("wx", user.getString("type"));
        assertTrue(user.getString("uname").startsWith("微信用户"));
        assertEquals(StandInServer.await("game.sdk.example", "/user/pub/thirdLogin").method, "POST");
        android.content.SharedPreferences data = game.getSharedPreferences("gameData", 0);
        // The uid is checked right away, but hy_id arrives later, so it is polled with until.
        assertEquals(user.getString("uid"), data.getString("hyUsername", null));
        assertTrue(StandInServer.until(() -> "10001".equals(data.getString("hy_id", null))));
    }

    @Test
    public void aFailedAuthTellsTheGameAndTheMonitor() throws Exception {
        // ERR_USER_CANCEL is -2 in the WeChat SDK, which is why the monitor report's code is "-2".
        fromWeChat(auth(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("", launcher.lastReceived("WXSdkFail"));
        JSONObject report = new JSONObject(StandInServer.await("tools.app.example", "/api/v2/monitor").body());
        assertEquals(2, report.getInt("id"));
        assertEquals("-2", report.getString("code"));
        // A failed auth must not reach WeChat's API at all, not even the token request.
        assertTrue(StandInServer.hits("api.weixin.qq.com", "/").isEmpty());
        assertNull(launcher.lastReceived("onLoginSuccess"));
    }

    @Test
    public void anUnknownCodeOrAFailedTokenRequestFailsTheLogin() throws Exception {
        fromWeChat(auth(0, "nope"));
        assertTrue(tokenRefused());
        assertTrue(StandInServer.hits("api.weixin.qq.com", "/sns/userinfo").isEmpty());
        assertTrue(StandInServer.until(() -> launcher.lastReceived("onLoginFailed") != null));
        assertNull(launcher.lastReceived("onLoginSuccess"));

        // Cleared so the second onLoginFailed check cannot pass on the first login's value.
        launcher.received.clear();
        // With this host in StandInServer.down, the same code that logs in successfully in the
        // first test must now fail.
        StandInServer.down.add("api.weixin.qq.com");
        fromWeChat(auth(0, "0a1b2c3d4e5f6a7b8c9d"));
        assertTrue(StandInServer.until(() -> launcher.lastReceived("onLoginFailed") != null));
    }

    @Test
    public void aShareAnswerCompletesTheShare() throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        fromWeChat(resp);
        assertEquals("", launcher.lastReceived("shareComplete"));
    }

    @Test
    public void wxLoginWithoutWeChatFails() throws Exception {
        // The Robolectric device has no WeChat package, so the login fails at once with WXSdkFail.
        launcher.callNative("wxLogin", "");
        assertEquals("", launcher.lastReceived("WXSdkFail"));
    }
}
