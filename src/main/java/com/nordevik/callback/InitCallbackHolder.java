/*
 * Single holder of the InitCallback; onInitSuccess and onInitFailed forward to it and do nothing
 * when none is set.
 */
package com.nordevik.callback;

import com.nordevik.interfaceListener.InitCallback;

/**
 * Holds the InitCallback of the latest HYSDK_Lite.init call and passes the init result to it.
 */
public class InitCallbackHolder {
    private static InitCallbackHolder instance;
    private InitCallback callback;

    public static synchronized InitCallbackHolder getInstance() {
        if (instance == null) {
            instance = new InitCallbackHolder();
        }
        return instance;
    }

    /**
     * A new callback replaces the earlier one, so only the latest caller hears results; it stays
     * set after a result.
     */
    public void setCallback(InitCallback callback) {
        this.callback = callback;
    }

    public void onInitSuccess() {
        if (callback != null) {
            callback.onInitSuccess();
        }
    }

    /**
     * The failure message reaches the callback as onInitError.
     */
    public void onInitFailed(String msg) {
        if (callback != null) {
            callback.onInitError(msg);
        }
    }
}
