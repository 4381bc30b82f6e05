/*
 * URL and UI helpers. getParamsUrl and getWithParamUrl append one query pair to an http or https
 * URL, choosing "?" or "&" through containsParams, and getUrlWithMap applies getWithParamUrl once
 * per map entry. format builds a URL-encoded query string, and getParam reads one value back out
 * of a query. The rest checks whether a package is installed, shows a centered toast, closes a
 * dialog, and converts between dp and px using display density.
 */
package com.bralatia.lianlian.iqiyi.utils;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Utils {

    public static final int SHOW_EXIT_DIALOG = 1;
    public static final int CONFIRM_EXIT = 2;
    public static final int MORE_GAME = 3;
    public static final int CLOSE_EXIT_DIALOG = 4;


    public static String getParamsUrl(String url, String paramname) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        boolean hasParams = false;
        if (url.startsWith("http:") || url.startsWith("https:")) {

            if (!TextUtils.isEmpty(paramname)) {
                hasParams = Utils.containsParams(url);
                if (hasParams) {
                    url = url + "&";
                } else {
                    url = url + "?";
                }
                url = url + "from" + "=" + paramname;
            }
        }

        QiyiLog.d("getParamsUrl", "url is " + url);

        return url;
    }

    /**
     * Entries are added in HashMap iteration order. After the first pair the URL has a query, so
     * later pairs join with "&". Pairs with an empty key or value are skipped by getWithParamUrl.
     */
    public static String getUrlWithMap(String url, HashMap<String, String> params) {

        if (!TextUtils.isEmpty(url) && params != null && params.size() > 0) {
            Set<Map.Entry<String, String>> set = params.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                url = getWithParamUrl(url, key, value);

            }
        }
        QiyiLog.d("getUrlWithMap", url);
        return url;
    }

    /**
     * Returns "" when params or url is empty or encoding throws. Each value is encoded with cha,
     * defaulting to UTF-8, and an empty value becomes "k="; keys are not encoded. Example: {a="x
     * y"} gives "url?a=x+y".
     */
    public static String format(String url, HashMap<String, String> params, String cha) {

        if (params == null || params.size() == 0
                || TextUtils.isEmpty(url)) {
            return "";
        }
        if (TextUtils.isEmpty(cha)) {
            cha = "UTF-8";
        }
        StringBuffer sb = new StringBuffer();

        String returnUrl = "";
        try {
            Iterator<String> keys = params.keySet().iterator();
            int index = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                // Puts "&" between pairs only, so there is never a leading or trailing separator.
                if (index > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", key, URLEncoder.encode(TextUtils.isEmpty(params.get(key)) ? "" : params.get(key), cha)));
                index++;
            }
            returnUrl = url + "?" + new String(sb.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            QiyiLog.e("format", "format error:" + e);
        }
        return returnUrl;
    }

    /**
     * Appends key=value without encoding when the URL is http or https and both are non-empty.
     * Otherwise it logs and returns the URL unchanged; an empty URL gives null.
     */
    public static String getWithParamUrl(String url, String key, String value) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        boolean hasParams = false;
        if ((url.startsWith("http:") || url.startsWith("https:"))
                && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            hasParams = Utils.containsParams(url);
            if (hasParams) {
                url = url + "&";
            } else {
                url = url + "?";
            }
            url = url + key + "=" + value;
        } else {
            QiyiLog.e("getWithParamUrl", "url = " + url + "\n key = " + key + "\n value = " + value);
        }

        QiyiLog.d("getWithParamUrl", "url is " + url);
        return url;
    }

    public static String getParam(String url, String key) {
        String result = null;
        QiyiLog.d("getParam", "url is " + url + ";    key is " + key);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return null;
        }

        int index1 = url.indexOf("?");
        if (index1 < 0) {
            return null;
        }
        url = url.substring(index1 + 1);
        String[] urlparams = url.split("&");
        for (String str : urlparams) {
            // Matching on "key=" keeps "ab=1" from matching key "a".
            if (str.startsWith(key + "=")) {
                result = str;
                result = result.replace(key + "=", "");
                break;
            }
        }
        QiyiLog.d("getParam", "param is " + result);
        return result;
    }

    public static boolean isWeixinAvilible(Context context) {
        // Looks up the fixed package name; NameNotFoundException means it is not installed, so
        // false.
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isQIYIInstall(Context context) {
        // Works like isWeixinAvilible, but for a different fixed package name.
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo("com.qiyi.video", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    //是否含有参数
    public static boolean containsParams(String url) {
        boolean hasQuery;
        try {
            URL url_class = new URL(url);
            String query = url_class.getQuery();
            hasQuery = !TextUtils.isEmpty(query);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return hasQuery;
    }




    /**
     * A null context returns at once; any exception while showing the toast is swallowed.
     */
    public static void showToast(final Context context, final String mess) {
        if (context == null) {
            return;
        }
        try {
            final Toast toast = Toast.makeText(context, mess, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
        }
    }

    public static void dismissDialog(final Dialog dialog) {
        try {
            // Dismisses only a dialog that is still showing and has a window; any exception is
            // swallowed.
            if (dialog != null && dialog.getWindow() != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception exception) {
        }

    }

    /**
     * Rounds to nearest: 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5F);
    }

    /**
     * The inverse rounding: 23 px at density 1.5 gives 15.33 + 0.5, truncated to 15 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / density + 0.5F);
    }


    private static boolean hasShortcut() {
        String isHasShortcut = StorageUtils.getShortcutFileString();
        if ("1".equals(isHasShortcut)) {
            return true;
        }
        return false;
    }

    /**
     * Its onReceive only logs that it was called.
     */
    public class ShortCutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            QiyiLog.d("ShortCutReceiver", "ShortCutReceiver");
        }

    }
}
