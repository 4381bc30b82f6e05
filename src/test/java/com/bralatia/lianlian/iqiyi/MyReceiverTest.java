/*
 * Checks how MyReceiver handles a push "notification opened" intent. When the app's own process is
 * listed as foreground, it starts no activity. When no process is listed, it starts LaunchActivity
 * with FLAG_ACTIVITY_NEW_TASK.
 */
package com.bralatia.lianlian.iqiyi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    @Test
    public void notificationOpened_launchesTheAppWhenItIsNotRunning_notWhenInFront() {
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{}");
        // The process is named after the app's package and marked foreground, so the first call
        // sees the app running in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        shadowOf(am).setProcesses(Collections.singletonList(process));
        new MyReceiver().onReceive(app, opened);
        // getNextStartedActivity gives null because nothing was started: an app already in front
        // is left alone.
        assertNull(shadowOf(app).getNextStartedActivity());

        // An empty process list is the "not running" case.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        new MyReceiver().onReceive(app, opened);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        // The flag is masked out of the other flags. Starting an activity from a receiver's
        // non-activity context needs NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
