/*
 * A static facade over the SDK's activation, login, share reporting, payment and lifecycle hooks,
 * whose state lives in static fields shared by every call. init stores the init callback, checks
 * gameid and asks for permissions; whatever the user grants, it then runs activateChannel, which
 * ends in the init callback. The host must forward permission results to
 * onRequestPermissionsResult, because only that method completes a pending permission request with
 * code 100. thirdPartyLogin stores the returned user data encrypted; shareReport and onRestart
 * read that data back. The host activity must also call the onStop, onDestroy, onRestart and
 * onResume hooks so the online state and analytics events are kept current.
 */
package com.nordevik;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bytedance.applog.GameReportHelper;
import com.nordevik.activity.WebViewActivity;
import com.nordevik.callback.InitCallbackHolder;
import com.nordevik.callback.LoginCallbackHolder;
import com.nordevik.callback.PayCallbackHolder;
import com.nordevik.common.UserInfoStore;
import com.nordevik.dialog.IdAuthDialog;
import com.nordevik.interfaceListener.InitCallback;
import com.nordevik.interfaceListener.LoginCallback;
import com.nordevik.interfaceListener.PayCallback;
import com.nordevik.interfaceListener.PermissionCallback;
import com.nordevik.service.OnlineService;
import com.nordevik.utils.RequestManager;
import com.nordevik.utils.ReportUploader;
import com.nordevik.utils.RsaEncryptor;
import com.nordevik.utils.SdkUtils;
import com.nordevik.utils.WebStringRequest;
import com.leon.channel.helper.ChannelReaderUtil;
import com.qq.gdt.action.GDTAction;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HYSDK_Lite {
    /**
     * skippableIdAuthShown is reset by init and by a successful login. loggedIn becomes true only
     * on a successful login and false in init and onDestroy. gameExited is reset by init and read
     * by onRestart.
     */
    public static boolean idAuthShown, skippableIdAuthShown, loggedIn, gameExited;

    /**
     * Holds only the most recent callback, so a second permission request made before the first
     * result arrives replaces the first one's callback.
     */
    private static PermissionCallback permissionCallback;

    /**
     * Set at the end of init even when gameid is missing, and read later by onRestart.
     */
    private static Activity currentActivity;

    /**
     * Written by activateChannel before the delayed request and read again in its success
     * listener, where it is saved as the activated channel.
     */
    private static String channel;

    /**
     * Appended raw to the activation URL, for example channel "abc" gives "&abc"; it is empty when
     * there is no channel.
     */
    private static String channelParam;

    public static void init(final Activity activity, InitCallback initCallback) {
        skippableIdAuthShown = false;
        loggedIn = false;
        gameExited = false;
        InitCallbackHolder.getInstance().setCallback(initCallback);
        // With no gameid, init fails at once and skips both the permission request and activation.
        if (TextUtils.isEmpty(SdkUtils.readSdkConfig(activity, "gameid"))) {
            Log.e("hysdk_lite", "gameid不能为空，请在sdkConfig.ini配置");
            Toast.makeText(activity, "gameid不能为空，请在sdkConfig.ini配置", Toast.LENGTH_LONG).show();
            InitCallbackHolder.getInstance().onInitFailed("gameid不能为空，请在sdkConfig.ini配置");
        } else {
            // Both branches activate, so denying a permission never blocks init; the request only
            // delays activation until the user answers.
            requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    activateChannel(activity);
                }

                @Override
                public void onPermissionsDenied(List<String> deniedPermissions) {
                    activateChannel(activity);
                }
            });
        }
        currentActivity = activity;
    }

    /**
     * Sends the activation request only when the channel differs from the one saved after the last
     * successful activation. When it matches, nothing is sent and init succeeds at once.
     */
    private static void activateChannel(final Context context) {
        // The editor is captured by the delayed request, so the values saved in the success
        // listener use this same "userInfo" file.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        channel = ChannelReaderUtil.getChannel(context);
        // A null channel becomes "", which still differs from a missing stored value, so the first
        // launch always sends the request. Once activation succeeds, "" is stored and later
        // launches skip it.
        if (channel == null) {
            channel = "";
        }
        if (!channel.equals(sharedPreferences.getString("channel", null))) {
            try {
                channelParam = "";
                // The old chid is cleared before a non-empty channel is activated, so a failed
                // request leaves no chid from an earlier channel. With an empty channel, the
                // stored chid is left untouched.
                if (!TextUtils.isEmpty(channel)) {
                    channelParam = ("&" + channel);
                    editor.putString("chid", "");
                    editor.apply();
                }

                // The fixed 500 ms wait gives the OAID lookup started in HYSDKApplication time to
                // finish; it is not repeated, so the request still goes out if the id never
                // arrives.
                long delay = 0;
                if (TextUtils.isEmpty(HYSDKApplication.oaid)) {
                    delay = 500;
                }
                // new Handler() needs a Looper on the calling thread; init and
                // onRequestPermissionsResult run on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StringRequest reportRequest = new WebStringRequest(Request.Method.GET, "https://game.sdk.example/app/repact?" + SdkUtils.buildQueryString(context) + channelParam, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // The channel is saved only after the body parses as JSON, so
                                    // a failed activation is retried on the next init. A missing
                                    // "chid" is stored as "".
                                    JSONObject jsonObject = new JSONObject(response);
                                    editor.putString("channel", channel);
                                    editor.putString("chid", jsonObject.optString("chid"));
                                    editor.apply();
                                    InitCallbackHolder.getInstance().onInitSuccess();
                                } catch (Exception e) {
                                    Toast.makeText(context, "激活失败", Toast.LENGTH_SHORT).show();
                                    InitCallbackHolder.getInstance().onInitFailed("激活失败");
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context, "激活失败", Toast.LENGTH_SHORT).show();
                                InitCallbackHolder.getInstance().onInitFailed("激活失败");
                            }
                        });
                        // Each attempt times out after 20 seconds and is retried once.
                        reportRequest.setRetryPolicy(new DefaultRetryPolicy(
                                20 * 1000,
                                1,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        RequestManager.getInstance(context.getApplicationContext()).addRequest(reportRequest);
                    }
                }, delay);
            }catch (Exception e){
                Toast.makeText(context, "激活失败，网络错误", Toast.LENGTH_SHORT).show();
            }
        } else {
            InitCallbackHolder.getInstance().onInitSuccess();
        }
    }

    /**
     * The login callback is stored before the request, and every later outcome is reported through
     * LoginCallbackHolder. The request waits the same 500 ms as activation while oaid is empty.
     */
    public static void thirdPartyLogin(final Context context, final String orgintype, final String openid, final String nickname, final String json, final LoginCallback loginCallback) {
        LoginCallbackHolder.getInstance().setCallback(loginCallback);
        long delay = 0;
        if (TextUtils.isEmpty(HYSDKApplication.oaid)) {
            delay = 500;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WebStringRequest request = new WebStringRequest(Request.Method.POST, "https://game.sdk.example/user/pub/thirdLogin?", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            // A code of 1 means success; any other code or a missing code passes
                            // the raw response to onLoginFailed.
                            if (responseJson.optInt("code", 0) == 1) {
                                if (responseJson.optJSONObject("data") != null) {
                                    // The stored data is what shareReport and onRestart later read
                                    // to decide whether a user is signed in.
                                    UserInfoStore.getInstance(context).saveEncrypted(UserInfoStore.userInfoKey, responseJson.optJSONObject("data").toString());
                                    // An "rrltype" of "reg" is reported as a registration; any
                                    // other value is reported as a login.
                                    if (responseJson.optJSONObject("data").optString("rrltype").equals("reg")) {
                                        GameReportHelper.onEventRegister(orgintype, true);
                                        GDTAction.logAction("REGISTER");
                                        Log.i("hysdk_lite", "第三方注册成功");
                                    } else {
                                        GameReportHelper.onEventLogin(orgintype, true);
                                        Log.i("hysdk_lite", "第三方登录成功");
                                    }
                                    LoginCallbackHolder.getInstance().onLoginSuccess(responseJson.optJSONObject("data").toString());
                                    // The flags are set before OnlineService starts, so onRestart
                                    // can restart the service once the host comes back.
                                    skippableIdAuthShown = false;
                                    loggedIn = true;
                                    Intent onlineService = new Intent(context, OnlineService.class);
                                    context.startService(onlineService);
                                }
                            } else {
                                Log.e("hysdk_lite", response);
                                LoginCallbackHolder.getInstance().onLoginFailed(response);
                            }
                        } catch (Exception e) {
                            // A body that is not JSON also counts as a failure, and its raw text
                            // is passed on.
                            LoginCallbackHolder.getInstance().onLoginFailed(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors often carry no message, so a fixed text is used to keep
                        // the failure callback from getting an empty string.
                        String message = error.getMessage();
                        if (TextUtils.isEmpty(message)) {
                            message = "thirdPartyLogin failed";
                        }
                        Log.e("hysdk_lite", message);
                        LoginCallbackHolder.getInstance().onLoginFailed(message);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<>();
                        JSONObject param = new JSONObject();
                        try {
                            param.put("orgintype", orgintype);
                            param.put("username", openid);
                            param.put("nickname", nickname);
                            // The extra JSON is optional and is left out when empty.
                            if (!TextUtils.isEmpty(json)) {
                                param.put("json", json);
                            }
                            // getBytes() uses the platform default charset, which is UTF-8 on
                            // Android.
                            byte[] destBytes = SdkUtils.fillDeviceJson(context, param).toString().getBytes();
                            byte[] encrypted = RsaEncryptor.encrypt(destBytes, Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCgD1/ABcZyC5145bg5jEEPpNqi0clh5/LZjGqJLZsPJff1va4u2WDsiLqcZdCdOEVxVBZoVBOC6oi34gFpFKJXkSxspQBCPXGIIjGUzulpz7YKwwu5O6dZ7zww1FaGp35q0g578jLOPPnALkn2FVmYuT2lSkdQwP50b1feGEXlFQIDAQAB", Base64.DEFAULT));
                            String envkeydata = Base64.encodeToString(encrypted, Base64.DEFAULT);
                            map.put("envkeydata", envkeydata);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return map;
                    }
                };
                RequestManager.getInstance(context.getApplicationContext()).addRequest(request);
            }
        }, delay);

    }


    /**
     * The report is sent only when stored user info exists; otherwise a toast asks the user to log
     * in and nothing is sent. Network errors are ignored, and any non-empty response body is
     * logged as success.
     */
    public static void shareReport(final Context context, final String title, final String link, final int stype) {
        final String userInfo = UserInfoStore.getInstance(context).getDecrypted(UserInfoStore.userInfoKey);
        if (!TextUtils.isEmpty(userInfo)) {
            WebStringRequest request = new WebStringRequest(Request.Method.POST, "https://game.sdk.example/report?appv=1.0&counter=share", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if(!TextUtils.isEmpty(response)){
                        Log.i("hysdk_lite", "分享上报成功");
                    }else{
                        Log.e("hysdk_lite", "分享上报失败");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    try {
                        JSONObject userJson = new JSONObject(userInfo);
                        JSONObject shareJson = new JSONObject();
                        // uid and instime come from the user JSON saved at login; a missing key
                        // gives "".
                        shareJson.put("uid", userJson.optString("id"));
                        shareJson.put("gid", SdkUtils.readSdkConfig(context, "gameid"));
                        shareJson.put("instime", userJson.optString("instime"));
                        // A null title or link throws here before anything is added to the map, so
                        // the request then goes out with an empty map.
                        shareJson.put("title", URLEncoder.encode(title, "UTF-8"));
                        shareJson.put("link", URLEncoder.encode(link, "UTF-8"));
                        shareJson.put("stype", stype);
                        map.put("data", shareJson.toString());
                        // The map returned by fillDeviceMap replaces the local one and becomes the
                        // request body.
                        map = SdkUtils.fillDeviceMap(context, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return map;
                }
            };
            RequestManager.getInstance(context.getApplicationContext()).addRequest(request);
        } else {
            Toast.makeText(context, "请先登录", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No request is made here: the callback is stored in PayCallbackHolder and the four values are
     * passed to WebViewActivity as string extras without checks.
     */
    public static void pay(Context context, String fee, String goods, String sid, String attach, PayCallback payCallback) {
        PayCallbackHolder.getInstance().setCallback(payCallback);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("fee", fee);
        intent.putExtra("goods", goods);
        intent.putExtra("sid", sid);
        intent.putExtra("attach", attach);
        context.startActivity(intent);
    }

    /**
     * Only permissions not yet held are requested, all under request code 100. For example, if
     * READ_PHONE_STATE is already granted, only storage is asked for. If every permission is held,
     * the callback runs at once.
     */
    private static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        permissionCallback = callback;
        List<String> permissionList = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), 100);

        } else {
            permissionCallback.onPermissionsGranted();
        }
    }

    /**
     * Other request codes are ignored. An empty result array, which Android delivers when the
     * request is interrupted, fires neither callback, so activation does not start.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length > 0) {
                List<String> deniedPermissionList = new ArrayList<String>();

                // permissions and grantResults are index-aligned, so each denied entry is named by
                // the permission at the same position.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissionList.add(permission);
                    }
                }
                if (deniedPermissionList.isEmpty()) {
                    permissionCallback.onPermissionsGranted();
                } else {
                    permissionCallback.onPermissionsDenied(deniedPermissionList);
                }
            }
        }
    }

    public static void showADReport(Context context, int adType, int adAction) {
        ReportUploader.sendReport(context, adType, adAction);
    }

    public static void onPause() {

    }

    public static void onStop() {
        // false marks a stop; onDestroy sends true for the final shutdown.
        SdkUtils.postStateEvent(false);
    }

    public static void onDestroy() {
        // Clearing loggedIn stops onRestart from restarting the online service after the activity
        // is destroyed.
        loggedIn = false;
        SdkUtils.postStateEvent(true);
    }

    public static void onRestart() {
        // The service restarts only for an activity that is not finishing, after a successful
        // login, and only while gameExited is still false.
        if (currentActivity != null && !currentActivity.isFinishing() && loggedIn &&!gameExited) {
            // The stored user info must also be present, because the online service depends on a
            // signed-in user.
            if (!TextUtils.isEmpty(UserInfoStore.getInstance(currentActivity).getDecrypted(UserInfoStore.userInfoKey))) {
                SdkUtils.startOnlineService(currentActivity);
            }
        }
    }

    public static void onResume() {
        // Logged on every resume, not only at the first start.
        GDTAction.logAction("START_APP");
    }


    public static void showId(Context context, boolean cancelable) {
        // The context must be able to show a dialog, which in practice means an Activity;
        // cancelable is passed straight to IdAuthDialog.
        IdAuthDialog dialog = new IdAuthDialog(context, cancelable);
        dialog.show();
    }
}
