/*
 * Static, stateless helpers over an Android Context: dp-to-pixel conversion, device identifiers,
 * operator and network type, local IP, MIME lookup, foreground and task checks, bringing the app
 * to the front, saving a bitmap, writing a shared preference and a connectivity check. getIMEI,
 * getMac and getLocalIpAddress catch their exceptions, log them and return "" instead. getOperator
 * and the activity-manager checks let system-service exceptions through. save2Album turns a write
 * failure into null.
 */
package com.bralatia.lianlian.iqiyi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bralatia.lianlian.iqiyi.utils.QiyiLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 设备、网络、文件与前后台相关的工具方法
 */
public class Util {
    private static final String TAG = "Util";

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10dp at density 2.75 is 27.5,
     * plus 0.5 is 28.0, so the result is 28.
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5F);
    }

    /**
     * The telephony device id, or the ANDROID_ID when it cannot be read (no permission, no
     * telephony); "" when neither is there.
     */
    public static String getIMEI(Context context) {
        String id = null;
        try {
            // getDeviceId throws SecurityException without the phone-state permission; the catch
            // turns that into the ANDROID_ID fallback below.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (Exception e) {
            QiyiLog.e(TAG, "getIMEI: " + e);
        }
        // An empty device id is treated like a missing one and also falls back.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    /**
     * The Wi-Fi MAC address: from the wlan0 interface, else from the Wi-Fi service; "" if none.
     */
    public static String getMac(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // wlan0 may be absent or report no hardware address, and in either case the Wi-Fi
            // service is asked instead.
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address != null && address.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte is masked to 0..255 and printed as two lowercase hex digits, so
                    // the bytes 0x0a and 0xff give "0a:ff".
                    sb.append(String.format(Locale.US, "%02x", b & 0xff));
                }
                return sb.toString();
            }
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            QiyiLog.e(TAG, "getMac: " + e);
        }
        return "";
    }

    /**
     * The SIM operator's name, else the network operator's; "" without a SIM.
     */
    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        // An empty or null SIM operator name falls back to the network operator name, and a null
        // from that becomes "".
        String name = tm.getSimOperatorName();
        if (TextUtils.isEmpty(name)) {
            name = tm.getNetworkOperatorName();
        }
        return name == null ? "" : name;
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", the type name of any other connection, or "NONE".
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no active network, or one that is not connected, the result is NONE before any type
        // check.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Types other than Wi-Fi and mobile return the platform's own type name as it is, for
        // example "ETHERNET".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName();
        }
        // Any subtype not listed, including UMTS, HSPA, EVDO and NETWORK_TYPE_UNKNOWN, falls to
        // the default and is reported as 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "3G";
        }
    }

    /**
     * The device's IPv4 address: the Wi-Fi one when on Wi-Fi, else the first non-loopback address
     * of any interface; "" if none.
     */
    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            // The Wi-Fi address is used only when the active network is Wi-Fi and the address is
            // nonzero, since 0 means none is assigned.
            if ("WIFI".equals(getNetworkTypeName(context)) && info != null && info.getIpAddress() != 0) {
                int ip = info.getIpAddress();
                // WifiInfo packs the address lowest byte first: 0x04030201 gives 1.2.3.4. Because
                // each byte is masked, the sign-extending shift does no harm.
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
            }
            // Interfaces are scanned in the order the platform lists them, and the first
            // non-loopback IPv4 address wins. A null enumeration throws inside the try and yields
            // "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            QiyiLog.e(TAG, "getLocalIpAddress: " + e);
        }
        return "";
    }

    /**
     * The MIME type from the file's extension (Android's table, else Java's);
     * "application/octet-stream" when unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        String type = null;
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot is looked up, lower-cased, so "a.tar.GZ" is looked up
        // as "gz"; a name without a dot goes straight to the Java lookup.
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (type == null) {
            // The Java table is keyed on the whole file name, and serves as the second chance when
            // Android's table knows nothing of the extension.
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * True when the app has no process in the foreground.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the process whose name equals the package name is checked; a null list or no match
        // counts as background.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Any importance other than IMPORTANCE_FOREGROUND, including visible, counts
                    // as background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * True when a task of the package is still open (its activities not finished).
     */
    public static boolean isRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 tasks are checked; since Android 5.0 getRunningTasks returns mainly the
        // caller's own tasks, so other packages are mostly not seen.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                // A task matches when either its top or its base activity belongs to the package.
                if ((task.topActivity != null && packageName.equals(task.topActivity.getPackageName()))
                        || (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Brings the app's task to the front as a launcher tap would, starting the class if the task
     * has none.
     */
    public static void notifyAppToFront(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed when context is not an activity; RESET_TASK_IF_NEEDED, with the
        // launcher action and category, makes the start behave like a tap on the launcher icon.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * Reorders the given running activity to the front. A null activity throws
     * NullPointerException.
     */
    public static void notifyAppToFront(Context context, Activity activity) {
        Intent intent = new Intent(context, activity.getClass());
        // REORDER_TO_FRONT moves an existing instance of that activity class to the top of its
        // task; without one, a new instance is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Saves the bitmap as a JPEG in the app's Pictures folder, tells the media scanner, and
     * returns the file's path (null if it cannot be written).
     */
    public static String save2Album(Context context, Bitmap bitmap) {
        // External Pictures storage returns null when it is unavailable, and the app's internal
        // files directory is used then.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        // The file name is IMG_ plus the current time in epoch milliseconds, with a .jpg
        // extension.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            QiyiLog.e(TAG, "save2Album: " + e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The scanner broadcast is sent only after the stream is closed and only when writing
        // succeeded, because the IOException path has already returned null.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }

    public static void saveDataToSp(Context context, String key, String value, String spName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously and reports no failure, but readers of the same
        // preferences see the new value at once.
        editor.apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Same test as the NONE case of getNetworkTypeName: true only for an active network that
        // is connected.
        return info != null && info.isConnected();
    }
}
