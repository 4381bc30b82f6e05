/*
 * Keeps the application instance in a static field, set in attachBaseContext, so getApp can hand
 * it out anywhere. In onCreate it starts the crash reporter, Fresco, MobSDK, ADUtils and the push
 * service, in that order. A helper reads a process name from the /proc filesystem.
 */
package com.bralatia.lianlian.iqiyi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nordevik.HYSDKApplication;
import com.mob.MobSDK;
import com.ralvotix.ADUtils;
import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.generic.CrashReportParamsBuilder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MyApplication extends HYSDKApplication {
    private static final String TAG = "MyApplication";
    private static MyApplication sApp;

    @Override
    protected void attachBaseContext(Context base) {
        Log.d(TAG, "attachBaseContext: ");
        super.attachBaseContext(base);
        // Until this runs, getApp returns null.
        sApp = this;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        super.onCreate();
        initCrashReport();
        Fresco.initialize(this);
        MobSDK.init(this, "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");
        ADUtils.init(this);
        //极光推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

    }

    /**
     * 读取指定进程的进程名，失败时返回null
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // For pid 1234 this reads /proc/1234/cmdline, whose arguments are NUL-separated; trim
            // strips NUL characters at the ends because String.trim removes every char up to
            // U+0020.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public static MyApplication getApp() {

        return sApp;
    }
    protected void initCrashReport() {
        CrashReportParams crashReportParams = new CrashReportParamsBuilder()
                .setV("2.0.7")
                .setAppId("YOUR_CRASH_REPORT_APP_ID")
                .setPf("2")
                .setP("22")
                .setP1("110")
                .setAnrEnable(true)
                .setRaiseSignal(false)
                .build();

        CrashReporter.getInstance().init(this, crashReportParams);
        // sendStartup is called after init, on the same singleton instance.
        CrashReporter.getInstance().sendStartup();// 发送启动统计信息
    }
}
