package com.nordevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.nordevik.common.UserInfoStore;
import com.nordevik.utils.RequestManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;

import standin.StandInServer;

/** Fresh SDK state for each test: the SDK keeps singletons and static flags across tests. */
public final class SdkTestSupport {

    public static Application reset() throws Exception {
        StandInServer.start();
        clear(UserInfoStore.class, "instance");
        clear(RequestManager.class, "instance");
        clear(EventBus.class, "defaultInstance");
        HYSDK_Lite.idAuthShown = false;
        HYSDK_Lite.skippableIdAuthShown = false;
        HYSDK_Lite.loggedIn = false;
        HYSDK_Lite.gameExited = false;
        Application app = RuntimeEnvironment.getApplication();
        // a device always has an ANDROID_ID (Robolectric's has none); the SDK sends it as a form field
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** Stores a signed-in user as thirdPartyLogin does. */
    public static void storeUser(String uid) {
        UserInfoStore.getInstance(RuntimeEnvironment.getApplication()).saveEncrypted(UserInfoStore.userInfoKey,
                "{\"id\":\"" + uid + "\",\"token\":\"t" + uid + "\",\"uutoken\":\"u" + uid + "\",\"instime\":\"1700000000\"}");
    }

    /** Runs the main looper's tasks due within the given time (the SDK's delayed posts). */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private SdkTestSupport() {
    }
}
