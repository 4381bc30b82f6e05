package com.bralatia.lianlian.iqiyi;

import android.app.Activity;

import com.nordevik.HYSDK_Lite;

/**
 * Sends the app's ad events to the SDK (stype and ltype as in com.nordevik.bean.HyAdType).
 */
public class ShowADReportForHY {
    public static void report(Activity activity, int stype, int ltype) {
        HYSDK_Lite.showADReport(activity, stype, ltype);
    }
}
