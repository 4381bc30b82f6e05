package com.bralatia.lianlian.iqiyi;

import android.content.Intent;

import com.nordevik.activity.WebViewActivity;
import com.nordevik.pay.PayResultDispatcher;

import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickManagerTest {

    /** The game screen over a saved game (permissions granted at launch), with the stand-in server started. */
    public static MainActivity openGame() throws Exception {
        StandInServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File index = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("LL"),
                Path.RESOURCE_URI + "/" + Path.ANDROID_FORMAL + "/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html></html>".getBytes());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static NativeLauncher launcher(MainActivity game) {
        return game.launcher;
    }

    /** The game's pay value: the order entries AES-encrypted, the AES key RSA-encrypted. */
    private static String order(String... entries) throws Exception {
        String key = EncryptUtil.getRandomString(16);
        return new JSONObject()
                .put("token_info", EncryptUtil.aesEncrypt(new JSONArray(Arrays.asList(entries)).toString(), key))
                .put("token_key", EncryptUtil.encrypt(key)).toString();
    }

    private static final String[] ORDER = {"1700000000", "o1", "sg", "tx9", "op", "1.5", "4", "client7", "son", "goods3", "cp1"};

    @Test
    public void payOpensThePayPageWithTheOrder() throws Exception {
        MainActivity game = openGame();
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
        MainActivity game = openGame();
        game.launcher.callNative("pay", order(Arrays.copyOf(ORDER, 10)));
        assertNull(shadowOf(game).getNextStartedActivity());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("llxq-MainActivity")) {
            logged |= item.msg.startsWith("pay ");
        }
        assertTrue(logged);
    }

    @Test
    public void aPayErrorGoesToTheMonitor() throws Exception {
        MainActivity game = openGame();
        game.launcher.callNative("pay", order(ORDER));
        PayResultDispatcher.getInstance().dispatchFailure("支付取消");
        JSONObject report = new JSONObject(StandInServer.await("tools.app.example", "/api/v2/monitor").body());
        assertEquals(5, report.getInt("id"));
        assertEquals("onError-hy", report.getString("tag"));
        assertEquals("支付取消", report.getString("msg"));
    }
}
