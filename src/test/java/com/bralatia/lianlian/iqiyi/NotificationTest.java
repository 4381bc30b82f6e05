/*
 * Checks the game's sendNotification call. A value without the expected separators posts nothing.
 * A value of the form title+text;data posts one notification. Tapping it sends the data back to
 * the game through GameReceiver and brings MainActivity to the front.
 */
package com.bralatia.lianlian.iqiyi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bralatia.lianlian.iqiyi.notification.GameReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void gameNotification_isPosted_andItsTapBringsTheDataBackToTheGame() throws Exception {
        MainActivity activity = GameScreen.open().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        activity.launcher.callNative("sendNotification", "no separators");
        // Without the "+" and ";" separators, nothing is posted.
        assertEquals(0, shadowOf(manager).size());

        // The value is split as title + text ; data. The part before "+" is the title, the part up
        // to ";" is the text, and "plot-7" is the data to return on tap.
        activity.launcher.callNative("sendNotification", "体力已满+快来闯关吧;plot-7");
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("体力已满", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快来闯关吧", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap broadcasts the notification's intent to GameReceiver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameReceiver.class.getName(), tap.getComponent().getClassName());
        // The receiver is called directly with the saved intent, standing in for the broadcast the
        // tap would send.
        new GameReceiver().onReceive(activity.getApplication(), tap);
        // The data after ";" reaches the game as receivePlotNotify.
        assertEquals("plot-7", GameScreen.sent(activity, "receivePlotNotify"));
        Intent front = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // REORDER_TO_FRONT brings the existing MainActivity forward instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
