/*
 * Handles push broadcasts by matching the intent action. Registration IDs and custom messages are
 * only logged, and arriving notifications have their title, alert and extras logged. A tapped
 * notification brings the app forward: nothing more happens if the app is in the foreground, a
 * running background process is brought to the front with notifyAppToFront, and otherwise
 * LaunchActivity is started in a new task. openNotification parses the extras as JSON.
 */
package com.bralatia.lianlian.iqiyi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    private static final String TAG = "MyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive - " + intent.getAction());

        // Calling equals on the constant means a null action falls through to the final else
        // without an exception.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.d(TAG, "[MyReceiver] 接收 Registration Id : " + regId);

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "收到了自定义消息。消息内容是：" + bundle.getString("cn.jpush.android.MESSAGE"));

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "收到了通知");
            receivingNotification(context, bundle);

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG, "用户点击打开了通知");
            boolean isAppInBackground = Util.isApplicationBroughtToBackground(context);
            if (!isAppInBackground) {
                Log.d(TAG, "用户点击打开了通知 在前台");
            } else {
                Log.d(TAG, "用户点击打开了通知 在后台");
                if (Util.isRunning(context, context.getPackageName())) {
                    Log.d(TAG, "用户点击打开了通知 没被杀死");
                    // 激活
                    Util.notifyAppToFront(context, LaunchActivity.class);
                } else {
                    Log.d(TAG, "用户点击打开了通知 被杀死");
                    // 启动
                    Intent launch = new Intent(context, LaunchActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // Activity; SINGLE_TOP reuses LaunchActivity if it is already on top of its
                    // task.
                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(launch);
                }
            }

        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    // 打印通知的标题、内容和附加数据
    private void receivingNotification(Context context, Bundle bundle) {
        Log.d(TAG, " title : " + bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
        Log.d(TAG, "message : " + bundle.getString("cn.jpush.android.ALERT"));
        Log.d(TAG, "extras : " + bundle.getString("cn.jpush.android.EXTRA"));
    }

    private void openNotification(Context context, Bundle bundle) {
        String myValue = "";
        try {
            // A missing or malformed extras string throws here, is logged as a warning, and ends
            // the method early.
            JSONObject extrasJson = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
            myValue = extrasJson.optString("myKey");
        } catch (Exception e) {
            Log.w(TAG, "Unexpected: extras is not a valid json", e);
            return;
        }

    }
}
