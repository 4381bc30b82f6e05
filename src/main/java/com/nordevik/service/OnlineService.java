/*
 * Background service that POSTs an online report on a repeating timer, ten minutes by default, and
 * reacts to the server's verify flag. onStartCommand schedules reportRunnable, which reports and
 * then reschedules itself. The first delay is shortened by time already counted, using
 * last_online_time and pause_online_time from the "userInfo" preferences. EventBus messages pause,
 * resume or stop the timer, and onDestroy removes pending runs and unregisters. A successful
 * report records the time and may open IdAuthActivity, or may set HYSDK_Lite.gameExited and stop
 * the service.
 */
package com.nordevik.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nordevik.HYSDK_Lite;
import com.nordevik.activity.IdAuthActivity;
import com.nordevik.common.EventMessage;
import com.nordevik.utils.RequestManager;
import com.nordevik.utils.SdkUtils;
import com.nordevik.utils.WebStringRequest;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineService extends Service {

    // 每10分钟上报一次
    private long reportIntervalMs = 10 * 60 * 1000;
    /**
     * This is the same "userInfo" file UserInfoStore uses, read here without base64 decoding.
     */
    private SharedPreferences prefs;
    private Handler handler;

    /**
     * The runnable reschedules itself after each report; every other place that posts it removes
     * pending copies first, so runs do not stack.
     */
    Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            reportOnline();
            // The next run is scheduled right after sending, not after the reply, so the interval
            // runs from request to request.
            handler.postDelayed(this, reportIntervalMs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        // onCreate runs on the main thread, so this Handler uses the main Looper and reports are
        // scheduled there.
        handler = new Handler();
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 延迟请求 算上离线时间 间隔时间还是规定的10分钟
        handler.removeCallbacks(reportRunnable);
        // Once showid is set, restarts skip the catch-up calculation and report at once.
        boolean hasShowId = prefs.getBoolean("showid", false);
        long time = 0;
        if (!hasShowId) {
            long lastOnlineTime = prefs.getLong("last_online_time", 0);
            long pauseOnlineTime = prefs.getLong("pause_online_time", 0);
            if (lastOnlineTime > 0) {
                // Remaining wait is the interval minus the time between the last report and the
                // pause; a report at 0 and a pause at 4 min gives a 6 min wait. Results below 0 or
                // above the interval, such as a pause older than the last report, fall back to 0.
                time = reportIntervalMs - (pauseOnlineTime - lastOnlineTime);
                if (time < 0 || time > reportIntervalMs) {
                    time = 0;
                }
            }
        }
        // The delay is 0 when no report has been recorded yet, so the first report goes out
        // immediately.
        handler.postDelayed(reportRunnable, time);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Pending reports are removed so none run on the handler after the service is destroyed.
        handler.removeCallbacks(reportRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    public void reportOnline() {
        String url = "https://game.example/user/user/onlinereportapi?" + SdkUtils.buildQueryString(this) + SdkUtils.getUserQuery(this);
        WebStringRequest webRequest = new WebStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int code = json.optInt("code");
                        if (code == 1) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // The time is stored only on code 1, and each branch below commits it.
                            editor.putLong("last_online_time", System.currentTimeMillis());
                            // verify selects the follow-up: 1 and 2 may open IdAuthActivity, 3
                            // stops the service, and any other value only saves the time.
                            int isVerify = json.optJSONObject("data").optInt("verify");

                            // && binds tighter than ||, so verify 1 opens the screen unless one
                            // was already shown, and verify 2 also requires the skippable flag to
                            // be unset.
                            if (isVerify == 1 && !HYSDK_Lite.idAuthShown
                                    || (isVerify == 2 && !HYSDK_Lite.idAuthShown && !HYSDK_Lite.skippableIdAuthShown)) {
                                boolean cancel = false;
                                // verify 2 opens a cancelable screen and is recorded in memory
                                // only; verify 1 opens a non-cancelable one and persists showid,
                                // which onStartCommand reads on later starts.
                                if (isVerify == 2) {
                                    cancel = true;
                                    HYSDK_Lite.skippableIdAuthShown = true;
                                } else if (isVerify == 1) {
                                    editor.putBoolean("showid", true);
                                }
                                HYSDK_Lite.idAuthShown = true;
                                Intent intent = new Intent(OnlineService.this, IdAuthActivity.class);
                                intent.putExtra("isCancel", cancel);
                                // NEW_TASK is required because a Service has no activity task to
                                // start into.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                editor.commit();
                            } else if (isVerify == 3) {
                                editor.commit();
                                HYSDK_Lite.gameExited = true;
                                // The next run was already posted when this report was sent, so it
                                // must be removed here to keep it from firing after stopSelf.
                                handler.removeCallbacks(reportRunnable);
                                OnlineService.this.stopSelf();
                            } else {
                                editor.commit();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // minute is fixed at 10, matching the default reportIntervalMs of ten minutes.
                params.put("minute", "10");
                return params;
            }
        };
        RequestManager.getInstance(this.getApplicationContext()).addRequest(webRequest);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessage message) {
        // 10005 saves the pause time and stops the timer, 10006 resumes it with the remaining
        // time, and 10007 saves the pause time and stops the service.
        if (message.getCode() == 10005) {
            // 暂停在线时长
            prefs.edit().putLong("pause_online_time", System.currentTimeMillis()).commit();
            handler.removeCallbacks(reportRunnable);
        } else if (message.getCode() == 10006) {
            handler.removeCallbacks(reportRunnable);
            // 恢复计时 算上暂停时间
            long lastOnlineTime = prefs.getLong("last_online_time", 0);
            long pauseOnlineTime = prefs.getLong("pause_online_time", 0);
            long time = 0;
            if (lastOnlineTime > 0) {
                // Uses the same remaining-time formula as onStartCommand, but here only negative
                // results become 0.
                time = reportIntervalMs - (pauseOnlineTime - lastOnlineTime);
                if (time < 0) {
                    time = 0;
                }
            }
            handler.postDelayed(reportRunnable, time);
        } else if (message.getCode() == 10007) {
            prefs.edit().putLong("pause_online_time", System.currentTimeMillis()).commit();
            // The pause time is saved first so the next onStartCommand can subtract the time
            // already counted.
            this.stopSelf();
        }
    }
}
