/*
 * Posts a high-priority status-bar notification built from a "title+description;content" string;
 * tapping it sends a broadcast to GameReceiver with the content in the "data" extra. The activity
 * passed to the constructor supplies the context for the intent, the notification service and the
 * builder, so it must be set before send is called.
 */
package com.bralatia.lianlian.iqiyi.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.bralatia.lianlian.iqiyi.MainActivity;
import com.bralatia.lianlian.iqiyi.R;

public class GameNotification {
    private static int requestCode = 0;

    private static MainActivity hostActivity = null;

    public GameNotification(MainActivity hostActivity) {
        this.hostActivity = hostActivity;
    }

    public void send(String plotData) {
        Log.d("GameNotification", "send game notification" + plotData);


        //截取数据 标题加描述状态栏展示，数据传递给去点击跳转页面
        String preString = plotData.split(";")[0];
        // Only the first two ';' pieces are used, and input with no ';' or no '+' in the head
        // throws ArrayIndexOutOfBoundsException; e.g. "Hi+Come back;ch2" gives title "Hi", text
        // "Come back" and data "ch2".
        String content = plotData.split(";")[1];


        String msgTitle = preString.split("\\+")[0];
        String msgDes = preString.split("\\+")[1];


        //1、发送广播
        Intent intent = new Intent(hostActivity, GameReceiver.class);
        intent.putExtra("data", content);
        // requestCode is bumped after every send, so each call builds a PendingIntent with its own
        // request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(hostActivity, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        //2、通过NotificationManager 发送通知

        NotificationManager notificationManager = (NotificationManager) hostActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(hostActivity);
        builder.setContentTitle(msgTitle)
                .setContentText(msgDes)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.icon3)
                .setTicker(msgTitle)
                .setDefaults(Notification.DEFAULT_ALL);
        //8.0适配 不适配 状态栏不显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("001",
                    "lianlian", NotificationManager.IMPORTANCE_HIGH);
            // On Android 8.0 and later a notification with no channel is not shown; creating
            // channel "001" again on later calls leaves it unchanged.
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("001");
        }

        // The id is always 10, so each new notification replaces the one still showing.
        notificationManager.notify(10, builder.build());

        requestCode++;
    }
}
