/*
 * Checks the game's pay call. Each order is built the way the game sends it: the JSON array of
 * entries is AES-encrypted with a fresh key, and that key is encrypted with EncryptUtil.encrypt. A
 * full order must open WebViewActivity with fee, goods, sid and attach taken from the entries. A
 * short order must start nothing and log a "pay " line. Closing the pay page without paying must
 * send an error report to the monitor endpoint.
 */
package com.bralatia.lianlian.iqiyi;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordevik.activity.WebViewActivity;
import com.nordevik.customWebView.PayBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickManagerTest {

    /** The game's pay value: the order entries AES-encrypted, the AES key RSA-encrypted. */
    private static String order(String... entries) throws Exception {
        // A new 16-character key per order, used for the AES step and then itself encrypted into
        // token_key.
        String key = EncryptUtil.getRandomString(16);
        return new JSONObject()
                .put("token_info", EncryptUtil.aesEncrypt(new JSONArray(Arrays.asList(entries)).toString(), key))
                .put("token_key", EncryptUtil.encrypt(key)).toString();
    }

    /**
     * Eleven entries. The expected extras map as follows: sid is the fourth entry (tx9), attach
     * the eighth (client7) and goods the tenth (goods3). The expected fee 6.0 matches 1.5 × 4, the
     * sixth and seventh entries.
     */
    private static final String[] ORDER = {"1700000000", "o1", "sg", "tx9", "op", "1.5", "4", "client7", "son", "goods3", "cp1"};

    @Test
    public void payOpensThePayPageWithTheOrder() throws Exception {
        MainActivity game = GameScreen.open().get();
        game.launcher.callNative("pay", order(ORDER));
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("6.0", page.getStringExtra("fee"));
        assertEquals("goods3", page.getStringExtra("goods"));
        assertEquals("tx9", page.getStringExtra("sid"));
        assertEquals("client7", page.getStringExtra("attach"));
    }

    @Test
    public void aShortOrderThrowsAndIsLogged() throws Exception {
        MainActivity game = GameScreen.open().get();
        // Only ten entries, one fewer than a full order: no page may open, and the failure must be
        // logged instead.
        game.launcher.callNative("pay", order(Arrays.copyOf(ORDER, 10)));
        assertNull(shadowOf(game).getNextStartedActivity());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("llxq-MainActivity")) {
            // The |= means any one log line starting with "pay " is enough.
            logged |= item.msg.startsWith("pay ");
        }
        assertTrue(logged);
    }

    @Test
    public void aPayErrorGoesToTheMonitor() throws Exception {
        MainActivity game = GameScreen.open().get();
        game.launcher.callNative("pay", order(ORDER));
        // the pay page, closed by the user without paying
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((PayBridge) shadowOf(web).getJavascriptInterface("PayBridge")).closePayPage();
        // The monitor receives a JSON report. Here it has id 5, tag onError-hy and the cancel
        // message.
        JSONObject report = new JSONObject(StandInServer.await("tools.app.example", "/api/v2/monitor").body());
        assertEquals(5, report.getInt("id"));
        assertEquals("onError-hy", report.getString("tag"));
        assertEquals("支付取消", report.getString("msg"));
    }
}
