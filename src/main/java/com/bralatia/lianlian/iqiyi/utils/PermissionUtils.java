/*
 * Reports whether the app holds a runtime permission, checking it against the application Context
 * from MyApplication and logging the outcome.
 */
package com.bralatia.lianlian.iqiyi.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.bralatia.lianlian.iqiyi.MyApplication;

public class PermissionUtils {
        public static final String TAG = "PermissionUtils";
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
        public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";


        public static boolean checkHadPermission(@NonNull String permission) {
                // Empty input returns false before any system query.
                if (TextUtils.isEmpty(permission)) {
                        return false;
                }
                Context context = MyApplication.getApp();
                // Compares the result with PERMISSION_GRANTED, so a denied permission gives false.
                boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                QiyiLog.d(TAG, permission + " had permission : " + granted);
                return granted;
        }
}
