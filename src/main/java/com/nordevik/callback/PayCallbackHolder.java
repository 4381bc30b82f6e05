package com.nordevik.callback;

import com.nordevik.interfaceListener.PayCallback;

/**
 * Holds the PayCallback of the latest HYSDK_Lite.pay call; PayResultDispatcher takes it to pass
 * the result of that payment.
 */
public class PayCallbackHolder {
    private static PayCallbackHolder instance;
    private PayCallback callback;

    public static synchronized PayCallbackHolder getInstance() {
        if (instance == null) {
            instance = new PayCallbackHolder();
        }
        return instance;
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the held callback and clears it, so each payment gets a single result.
     */
    public synchronized PayCallback take() {
        PayCallback held = callback;
        callback = null;
        return held;
    }
}
