package com.bralatia.lianlian.iqiyi.net;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import com.bralatia.lianlian.iqiyi.utils.LLog;
import com.bralatia.lianlian.iqiyi.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback of NetUtils' requests: closes the request's loading dialog, then hands the answer's
 * body (onSuccess) or the failure (onFail) to the subclass, both on the main thread.
 */
public abstract class NetCallback implements Callback {
    private static final String TAG = "NetCallback";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The API function (or url) of the request, set by NetUtils. */
    public String functionName;
    /** True for the app's API (social host), false for the CMS GETs. */
    public boolean isMtp = true;
    /** The dialog shown while the request runs, or null. */
    public Dialog loadingDialog;

    public abstract void onSuccess(String body);

    public abstract void onFail(String error);

    @Override
    public void onFailure(Call call, IOException e) {
        LLog.e(TAG, (isMtp ? "mtp " : "cms ") + functionName + " failed: " + e);
        deliver(false, String.valueOf(e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        String body;
        try {
            body = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        } finally {
            response.close();
        }
        LLog.d(TAG, (isMtp ? "mtp " : "cms ") + functionName + " -> " + response.code() + " " + body);
        if (response.isSuccessful()) {
            deliver(true, body);
        } else {
            deliver(false, "HTTP " + response.code() + " " + body);
        }
    }

    private void deliver(final boolean success, final String text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Utils.dismissDialog(loadingDialog);
                if (success) {
                    onSuccess(text);
                } else {
                    onFail(text);
                }
            }
        });
    }
}
