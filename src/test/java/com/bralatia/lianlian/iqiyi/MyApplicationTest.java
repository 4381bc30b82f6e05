/*
 * Checks, under Robolectric, that the application's start-up runs each of its initialisations. The
 * runtime's Application must be MyApplication, and the static getApp must hand back that same
 * instance. Start-up must post to the crash host's /startup path, fill HYSDKApplication.oaid,
 * initialise Fresco and create the TTAdManagerHolder instance. It must also obtain a push
 * registration id and broadcast it. The class-level setup runs once, before the application is
 * created, so the server and the ANDROID_ID are ready when onCreate runs.
 */
package com.bralatia.lianlian.iqiyi;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nordevik.HYSDKApplication;
import com.ralvotix.TTAdManagerHolder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jpush.android.api.JPushInterface;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    /**
     * The server must answer before the application starts, and the device has an ANDROID_ID
     * (Robolectric leaves it unset), from which the OAID stand-in derives the OAID.
     */
    @BeforeClass
    public static void device() {
        StandInServer.start();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    }

    @Test
    public void onCreateRunsEveryInit() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // getApp must return the very object the runtime created, which shows that the static
        // reference is set during start-up.
        assertSame(app, MyApplication.getApp());

        // The assertion needs the crash host to have received a /startup request by the time await
        // returns.
        assertNotNull(StandInServer.await("crash.app.example", "/startup"));
        // The OAID arrives asynchronously, so it is polled with until rather than read once.
        assertTrue(StandInServer.until(() -> !TextUtils.isEmpty(HYSDKApplication.oaid)));
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(TTAdManagerHolder.get());

        String regId = JPushInterface.getRegistrationID(app);
        assertFalse(TextUtils.isEmpty(regId));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // If several REGISTRATION broadcasts were sent, the loop keeps the last one, so the id
        // compared below comes from the latest broadcast.
        Intent registration = null;
        for (Intent intent : sent) {
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) registration = intent;
        }
        assertNotNull(registration);
        // The broadcast must carry the same id that JPushInterface reports for the app.
        assertEquals(regId, registration.getStringExtra("cn.jpush.android.REGISTRATION_ID"));
    }
}
