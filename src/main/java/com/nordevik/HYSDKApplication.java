/*
 * Reads the SDK configuration at process start and uses it to initialise analytics. It first
 * starts an asynchronous OAID lookup whose result lands in the static oaid field. It then
 * initialises AppLog when both channel and aid are present, and always initialises GDTAction.
 * HYSDK_Lite checks oaid before its first network requests and waits 500 ms while it is still
 * empty.
 */
package com.nordevik;

import android.app.Application;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.nordevik.utils.MiitHelper;
import com.nordevik.utils.SdkUtils;
import com.qq.gdt.action.GDTAction;

public class HYSDKApplication extends Application {
    /**
     * Stays empty until the lookup callback fires; other code reads an empty value as "not known
     * yet".
     */
    public static String oaid = "";

    @Override
    public void onCreate() {
        super.onCreate();


        //初始化头条 AppLog
        final String channel = SdkUtils.readSdkConfig(this, "channel");
        final String aid = SdkUtils.readSdkConfig(this, "aid");

        try {
            // An exception here or in getOaid is only printed, so oaid stays empty and the
            // analytics setup below still runs.
            JLibrary.InitEntry(this);
            MiitHelper.getOaid(this, new MiitHelper.AppIdsUpdater() {
                @Override
                public void OnIdsAvalid(@NonNull String oaid) {
                    HYSDKApplication.oaid = oaid;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If either value is missing, AppLog is skipped with just an error log, but GDTAction is
        // still initialised.
        if (TextUtils.isEmpty(channel) || TextUtils.isEmpty(aid)) {
            Log.e("hysdk_lite", "请正确配置头条付费sdk的相关参数");
        } else {
            InitConfig config = new InitConfig(aid, channel);
            config.setUriConfig(0);
            AppLog.setEnableLog(false);
            config.setEnablePlay(true);
            AppLog.init(this, config);
        }


        GDTAction.init(this, SdkUtils.readSdkConfig(this, "userActionSetId"), SdkUtils.readSdkConfig(this, "appSecretKey"), SdkUtils.readSdkConfig(this, "channelId"));

    }
}
