/*
 * Handles a tap on a game notification: it brings the app to the front, then passes the
 * notification's "data" extra to the registered main activity as a "receivePlotNotify" call.
 */
package com.bralatia.lianlian.iqiyi.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralatia.lianlian.iqiyi.LaunchActivity;
import com.bralatia.lianlian.iqiyi.MainActivity;
import com.bralatia.lianlian.iqiyi.Util;

public class GameReceiver extends BroadcastReceiver {
    private static MainActivity hostActive = null;


    public static void setMainActivity(MainActivity mainActive){
        hostActive = mainActive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GameReceiver", "回到前台" + intent.getStringExtra(("data")));
        String data = intent.getStringExtra("data");
        try {
            // If this throws, the launch activity's host is tried instead, and a second failure is
            // only printed.
            Util.notifyAppToFront(context, hostActive);
        } catch (Exception e) {
          try {
              Util.notifyAppToFront(context, LaunchActivity.hostActive);
          }catch (Exception ee){
              ee.printStackTrace();;
          }
        }
        // Data is delivered only after setMainActivity has supplied an activity.
        if(data!=null&&hostActive!=null){
            Log.d("GameReceiver", data);
            hostActive.ExtenrnalCall("receivePlotNotify", data);
        }


    }
}
