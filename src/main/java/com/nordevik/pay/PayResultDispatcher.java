package com.nordevik.pay;

import android.util.Log;

import com.nordevik.bean.PayResultItem;
import com.nordevik.callback.PayCallbackHolder;
import com.nordevik.interfaceListener.PayCallback;

/**
 * Passes the result of the pay page to the PayCallback given to HYSDK_Lite.pay. Only the first
 * result of a payment is passed: a close after a success reports nothing more.
 */
public class PayResultDispatcher {
    private static PayResultDispatcher instance;

    public static synchronized PayResultDispatcher getInstance() {
        if (instance == null) {
            instance = new PayResultDispatcher();
        }
        return instance;
    }

    public void dispatchSuccess(PayResultItem resultItem) {
        PayCallback callback = PayCallbackHolder.getInstance().take();
        if (callback != null) {
            Log.i("hysdk_lite", "支付成功 " + resultItem.orderId);
            callback.onSuccess(resultItem);
        }
    }

    public void dispatchFailure(String msg) {
        PayCallback callback = PayCallbackHolder.getInstance().take();
        if (callback != null) {
            Log.e("hysdk_lite", msg);
            callback.onError(msg);
        }
    }
}
