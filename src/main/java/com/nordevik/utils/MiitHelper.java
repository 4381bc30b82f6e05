/*
 * Fetches the OAID advertising identifier through the MSA SDK and hands it to a caller-supplied
 * AppIdsUpdater. getOaid wraps the updater in a helper and starts SDK initialization with that
 * helper as the listener; the SDK later calls OnSupport, which forwards the value. The init return
 * code only reaches the log.
 */
package com.nordevik.utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

/**
 * 获取oaid
 */

public class MiitHelper implements IIdentifierListener {

    private AppIdsUpdater listener;

    public MiitHelper(AppIdsUpdater idsUpdater) {
        listener = idsUpdater;
    }

    public static void getOaid(Context context, AppIdsUpdater idsUpdater) {

        MiitHelper helper = new MiitHelper(idsUpdater);
        helper.getDeviceIds(context);
    }

    public void getDeviceIds(Context cxt) {
        System.currentTimeMillis();
        int errCode = initMsaSdk(cxt);
        System.currentTimeMillis();
        Log.d(getClass().getSimpleName(), "return value: " + errCode);
    }

    // 初始化Msa SDK，小米设备仅在Android 7.0及以上调用
    private int initMsaSdk(Context appContext) {
        // Any exception thrown during initialization becomes a fixed return code, so the caller
        // always gets a number; like the code for skipped init, it is only logged.
        try {
            int errCode;
            if (SdkUtils.isXiaomi()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    errCode = MdidSdkHelper.InitSdk(appContext, true, this);
                } else {
                    errCode = 1008612;
                }
            } else {
                errCode = MdidSdkHelper.InitSdk(appContext, true, this);
            }
            return errCode;
        } catch (Exception e) {
            return 1008615;
        }
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // Without a supplier no id can be read, and the updater is not called.
        if (_supplier == null) {
            return;
        }
        String oaid = _supplier.getOAID();
        if (listener != null) {
            // A value starting with "java.lang.reflect" is replaced by an empty string before
            // delivery.
            if (String.valueOf(oaid).startsWith("java.lang.reflect")) {
                oaid = "";
            }
            listener.OnIdsAvalid(oaid);
        }
    }

    public interface AppIdsUpdater {
        void OnIdsAvalid(@NonNull String oaid);
    }
}
