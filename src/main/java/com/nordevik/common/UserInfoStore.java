/*
 * Process-wide store over the "userInfo" SharedPreferences file that writes values through
 * SdkUtils.base64Encode and reads them back through SdkUtils.base64Decode. getInstance builds the
 * single instance from the application context on the first call, and later calls ignore their
 * context.
 */
package com.nordevik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordevik.utils.SdkUtils;

public class UserInfoStore {
    public static String userInfoKey = "user_info";
    private static UserInfoStore instance;
    private SharedPreferences prefs;

    private UserInfoStore(Context context) {
        prefs = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    public static UserInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoStore(context.getApplicationContext());
        }
        return instance;
    }

    private void writeRaw(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        prefs.edit().putString(key, value).commit();
    }

    private String readRaw(String key, String default_value) {
        return prefs.getString(key, default_value);
    }

    public void saveEncrypted(String key, String data) {
        data = SdkUtils.base64Encode(data);
        writeRaw(key, data);
    }

    public String getDecrypted(String key) {
        String data = readRaw(key, "");
        // Missing or empty keys return "" without decoding.
        if (!TextUtils.isEmpty(data)) {
            data = SdkUtils.base64Decode(data);
        } else {
            data = "";
        }
        return data;
    }
}
