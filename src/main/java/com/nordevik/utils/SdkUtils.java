/*
 * Shared SDK helpers that gather app and device facts, stored user data and asset configuration
 * into request parameters in three shapes: query string, JSON and form map. They also cover
 * Base64, dp conversion, service startup and EventBus posting. The device parameters combine
 * DeviceImei, the OAID held in HYSDKApplication, the channel id in the "userInfo" preferences, the
 * decrypted user record from UserInfoStore, and the gameid read from assets/sdkConfig.ini.
 */
package com.nordevik.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.nordevik.HYSDKApplication;
import com.nordevik.HYSDK_Lite;
import com.nordevik.common.EventMessage;
import com.nordevik.common.UserInfoStore;
import com.nordevik.service.OnlineService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {

    /**
     * Falls back to "1.0" when the package info cannot be read.
     */
    public static String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    /**
     * Scans every installed package for the WeChat package name; returns false when the list is
     * null or nothing matches.
     */
    public static boolean isWeChatInstalled(Context context) {
        // 微信App包名
        String wxAppPkg = "com.tencent.mm";
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> pinfo = pManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(wxAppPkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds "&uid=...&token=...&time=..." from the stored user record; returns empty when there
     * is no record or it fails to parse.
     */
    public static String getUserQuery(Context context) {
        String userInfo = UserInfoStore.getInstance(context).getDecrypted(UserInfoStore.userInfoKey);
        if (!TextUtils.isEmpty(userInfo)) {
            try {
                JSONObject userObj = new JSONObject(userInfo);
                String uid = userObj.optString("id");
                String token = userObj.optString("token");
                // Dividing by 1 leaves the value unchanged, so time is in milliseconds since the
                // epoch.
                long time = System.currentTimeMillis() / 1L;
                String query = "&uid=" + uid + "&token=" + token + "&time=" + time;
                return query;
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static String buildQueryString(Context context) {
        // Stays empty if reading identifiers throws; otherwise holds "&imei=..." or an empty
        // string from DeviceImei.
        String imei = "";
        try {
            imei = DeviceImei.getImeiParam(context);
        } catch (Exception ignore) {

        }
        String uutoken = "";
        try {
            String userInfo = UserInfoStore.getInstance(context).getDecrypted(UserInfoStore.userInfoKey);
            // An empty or malformed record throws JSONException here, which leaves uutoken empty.
            JSONObject userObj = new JSONObject(userInfo);
            uutoken = userObj.optString("uutoken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

        String chid = sp.getString("chid", "");
        String chidparam = "";
        // The chid parameter is appended only when a channel id has been saved.
        if (!TextUtils.isEmpty(chid)) {
            chidparam = "&chid=" + chid;
        }

        // Begins with "inm=1" with no leading '&'; chidparam and imei carry their own '&' prefix,
        // so either can be empty without leaving a stray separator.
        String query = "inm=1" + "&gameid=" + SdkUtils.readSdkConfig(context, "gameid") + "&exmodel=" + Build.MODEL
                + "&androidid=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "&pkg=" + context.getPackageName() + "&version=" + SdkUtils.getAppVersion(context) + "&sdkver="
                + 1.4 + "&cid=" + "0" + "&rfapp=" + "1" + chidparam + imei + "&lang=zh-cn&oaid=" + HYSDKApplication.oaid
                +"&uutoken="+uutoken;

        return query;
    }

    /**
     * Writes the same device fields as buildQueryString into the given JSON object and returns it;
     * inm, sdkver, cid and rfapp are stored as numbers.
     */
    public static JSONObject fillDeviceJson(Context context, JSONObject json) {
        try {
            String imei = DeviceImei.getImeiParam(context);
            // Strips the prefix so the value is the bare id list, e.g. "&imei=A,B" becomes "A,B";
            // an empty fragment stays empty.
            json.put("imei", imei.replace("&imei=", ""));
            SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

            String chid = sp.getString("chid", "");
            if (!TextUtils.isEmpty(chid)) {
                json.put("chid", chid);
            }
            json.put("inm", 1);
            json.put("gameid", SdkUtils.readSdkConfig(context, "gameid"));
            json.put("exmodel", Build.MODEL);
            json.put("androidid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("pkg", context.getPackageName());
            json.put("version", SdkUtils.getAppVersion(context));
            json.put("sdkver", 1.4);
            json.put("cid", 0);
            json.put("rfapp", 1);
            json.put("oaid", HYSDKApplication.oaid);
            // The inner catch lets a missing or unreadable user record skip only uutoken, while
            // the fields above are kept.
            try {
                String userInfo = UserInfoStore.getInstance(context).getDecrypted(UserInfoStore.userInfoKey);
                JSONObject userObj = new JSONObject(userInfo);
                String uutoken = userObj.optString("uutoken");
                json.put("uutoken", uutoken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Form-field counterpart of fillDeviceJson: the same keys with every value as a string, so
     * sdkver becomes "1.4". It changes and returns the caller's map; the outer catch keeps
     * whatever was put before an exception.
     */
    public static Map<String, String> fillDeviceMap(Context context, Map<String, String> map) {
        try {
            String imei = DeviceImei.getImeiParam(context);
            map.put("imei", imei.replace("&imei=", ""));

            SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String chid = sp.getString("chid", "");
            if (!TextUtils.isEmpty(chid)) {
                map.put("chid", chid);
            }

            map.put("inm","1");
            map.put("gameid", readSdkConfig(context, "gameid"));
            map.put("exmodel", Build.MODEL);
            map.put("androidid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            map.put("pkg", context.getPackageName());
            map.put("version", getAppVersion(context));
            map.put("sdkver", String.valueOf(1.4));
            map.put("cid", "0");
            map.put("rfapp", "1");
            map.put("oaid", HYSDKApplication.oaid);
            try {
                String userInfo = UserInfoStore.getInstance(context).getDecrypted(UserInfoStore.userInfoKey);
                JSONObject userObj = new JSONObject(userInfo);
                String uutoken = userObj.optString("uutoken");
                map.put("uutoken", uutoken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 通用BASE64加密
     */
    public static String base64Encode(String input) {
        // Encodes the bytes of the platform default charset; Base64.DEFAULT wraps lines at 76
        // characters and ends with a newline.
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
    }

    /**
     * 通用BASE64解密
     */
    public static String base64Decode(String input) {
        // Decodes to bytes and builds a string with the platform default charset.
        return new String(Base64.decode(input.getBytes(), Base64.DEFAULT));
    }


    /**
     * 读取assets下的配置文件的内容
     *
     * @param fileName
     * @return
     */
    public static String readAssetProperty(Context context, String fileName, String param) {
        // Returns null when the file loads but the key is absent, and an empty string when the
        // file cannot be opened or read.
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(fileName)) {
            properties.load(in);
            return properties.getProperty(param);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("hysdk_lite", "读取sdkConfig配置文件失败");
        }
        return "";
    }

    /**
     * Reads the given key, such as "gameid", from assets/sdkConfig.ini; each device parameter
     * builder above uses this for gameid.
     */
    public static String readSdkConfig(Context context, String param) {
        return readAssetProperty(context, "sdkConfig.ini", param);
    }

    public static int dpToPx(Context context, int dp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        // Multiplies before dividing so integer math keeps precision: 10 dp at 480 dpi gives
        // 10*480/160 = 30 px. Fractional results are truncated.
        return dp * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;//160 is mdpi
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * If the service is already running, an event with code 10006 is posted on EventBus instead of
     * starting it again. Any failure is only printed.
     */
    public static void startOnlineService(Context context) {
        try {
            Intent intent;
            if (isServiceRunning(context, "com.nordevik.service.OnlineService")) {
                EventBus.getDefault().post(new EventMessage(10006, null));
            } else {
                intent = new Intent(context, OnlineService.class);
                context.startService(intent);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void postStateEvent(boolean isExit) {
        // Nothing is posted once HYSDK_Lite.gameExited is set; otherwise code 10007 is posted for
        // exit and 10005 for the other state.
        if (!HYSDK_Lite.gameExited) {
            if (isExit) {
                EventBus.getDefault().post(new EventMessage(10007, null));
            } else {
                EventBus.getDefault().post(new EventMessage(10005, null));
            }
        }
    }
    /**
     * Checks at most 1000 running services for an exact class-name match; a null or empty name
     * returns false at once.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        if (TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1000);
        for (int i = 0; i < serviceList.size(); i++) {
            ComponentName serviceName = serviceList.get(i).service;
            if (serviceName.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

}
