/*
 * Stand-in for the MSA OAID SDK's MdidSdkHelper (China's device-id alliance SDK, not available
 * here): answers InitSdk through OnSupport with a supplier whose OAID is derived on the device
 * from its ANDROID_ID (no ANDROID_ID: not supported, empty OAID).
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.nio.charset.Charset;
import java.util.UUID;

public class MdidSdkHelper {
    /** InitSdk's answer when the id was given to the listener. */
    private static final int RESULT_OK = 0;
    /** InitSdk's answer when the device has no id to give. */
    private static final int RESULT_NOT_SUPPORTED = 1008612;

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        Context ctx = JLibrary.appContext != null ? JLibrary.appContext : context;
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String oaid = TextUtils.isEmpty(androidId) || !isGetOAID ? ""
                : UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(Charset.forName("UTF-8"))).toString();
        if (listener != null) {
            listener.OnSupport(!TextUtils.isEmpty(oaid), new IdSupplier() {
                @Override
                public String getOAID() {
                    return oaid;
                }
            });
        }
        return TextUtils.isEmpty(oaid) ? RESULT_NOT_SUPPORTED : RESULT_OK;
    }
}
