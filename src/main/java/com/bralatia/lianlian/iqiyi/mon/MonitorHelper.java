/*
 * Sends one failure report at a time to the monitor service as a JSON POST.
 * postToMonitorWithMsgStr gathers the caller's id, code, tag and message with device data, and
 * with package and network type once the application exists. It enqueues the POST on the shared
 * OkHttpFactory client and returns without waiting. Callers pass one of the ID_ constants.
 */
package com.bralatia.lianlian.iqiyi.mon;

import android.content.Context;
import android.os.Build;

import com.bralatia.lianlian.iqiyi.MyApplication;
import com.bralatia.lianlian.iqiyi.Path;
import com.bralatia.lianlian.iqiyi.Util;
import com.bralatia.lianlian.iqiyi.net.OkHttpFactory;
import com.bralatia.lianlian.iqiyi.utils.LLog;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reports failures of the app's flows to the monitor service.
 */
public class MonitorHelper {
    /**
     * Prefix of every log line, so monitor failures can be filtered in logcat.
     */
    private static final String TAG = "MonitorHelper";

    /**
     * Report ids sent as the JSON field "id"; callers choose the one matching the flow that
     * failed.
     */
    public static final int ID_LOGINFAIL_WX_2 = 2;
    public static final int ID_PAYFAIL_5 = 5;
    public static final int ID_LAUNCH_DOWN_ERR_7 = 7;
    public static final int ID_REWARD_LOAD_ERR_8 = 8;
    public static final int ID_REWARD_PLAY_ERR_9 = 9;

    /**
     * Posts the report on OkHttp's threads and returns at once; a failure is only logged.
     */
    public static void postToMonitorWithMsgStr(final int id, String code, String tag, String msg) {
        // JSONObject.put throws a checked JSONException, and the outer catch also covers that, so
        // a failure while building or enqueueing is logged and never reaches the caller.
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("code", code);
            json.put("tag", tag);
            json.put("msg", msg);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("os", Build.VERSION.RELEASE);
            json.put("time", System.currentTimeMillis());
            // Early in startup the application object may not exist yet; the report then goes out
            // without package and network rather than failing.
            Context app = MyApplication.getApp();
            if (app != null) {
                json.put("package", app.getPackageName());
                json.put("network", Util.getNetworkTypeName(app));
            }
            // The report always goes to the TEST_ACTIVE_URL host, not the NORMAL_ACTIVE_URL host
            // that OkHttpFactory's own request methods use.
            Request request = new Request.Builder()
                    .url(Path.TEST_ACTIVE_URL + "api/v2/monitor")
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
                    .build();
            // enqueue runs the call on OkHttp's dispatcher threads, so this is safe to call from
            // the main thread; id is final so the callback can read it.
            OkHttpFactory.getInstance().netClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LLog.e(TAG, "monitor " + id + " failed: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    LLog.d(TAG, "monitor " + id + ": " + response.code());
                    // Closing the unread response gives its connection back to the client's pool.
                    response.close();
                }
            });
        } catch (Exception e) {
            LLog.e(TAG, "monitor " + id + " failed: " + e);
        }
    }
}
