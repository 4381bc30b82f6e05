/*
 * Builds an "&imei=" query fragment from the phone's device identifiers for appending to request
 * strings. getImeiParam picks the path by Android version: before API 21 it reads the single id
 * from TelephonyManager; otherwise getDualImeiParam reads slots 0 and 1 by reflection and joins
 * distinct non-empty values with a comma.
 */
package com.nordevik.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceImei {

    /**
     * Returns null when the telephony service is not available.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String imei = telephonyManager.getDeviceId();
            return imei;
        }
        return null;
    }

    public static String getImeiParam(Context context) {
        String imeiStr = "";
        // LOLLIPOP is API level 21; below it only one identifier is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            imeiStr = "&imei=" + getDeviceId(context);
        } else {
            imeiStr = getDualImeiParam(context);
        }
        return imeiStr;
    }

    public static String getDualImeiParam(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Looked up by reflection, so an API level without getImei(int), or any failure in
            // either call, lands in the catch and yields an empty string.
            Method getImeiMethod = telephonyManager.getClass().getMethod("getImei", int.class);
            String imei1 = (String) getImeiMethod.invoke(telephonyManager, 0);
            String imei2 = (String) getImeiMethod.invoke(telephonyManager, 1);
            if (imei1 != null && !imei1.equals("")) {//当第一个不为空 就 添加
                stringBuilder.append("&imei=" + imei1);
            }
            // Example: slot values "A" and "A" give "&imei=A"; "A" and "B" give "&imei=A,B"; ""
            // and "B" give "&imei=B".
            if (imei2 != null && !imei2.equals("") && !imei2.equals(imei1)) {
//第二个个不为空，判断内容是否和 第一个 相同，不相同才 添加
                if (!stringBuilder.toString().equals("")) {
//判断第一个是否有被添加，有才加“，” 否则 直接添加 第二个
                    stringBuilder.append("," + imei2);
                } else {
                    stringBuilder.append("&imei=" + imei2);
                }
            }
            return stringBuilder.toString();
        } catch (Exception e) {
        }
        return "";
    }

}
