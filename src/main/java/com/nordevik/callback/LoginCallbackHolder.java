/*
 * Single holder of the LoginCallback; the onLogin methods forward results to it and do nothing
 * when none is set.
 */
package com.nordevik.callback;

import com.nordevik.interfaceListener.LoginCallback;

/**
 * Holds the LoginCallback of the latest HYSDK_Lite.thirdPartyLogin call and passes the login
 * result to it.
 */
public class LoginCallbackHolder {
    private static LoginCallbackHolder instance;
    private LoginCallback callback;

    public static synchronized LoginCallbackHolder getInstance() {
        if (instance == null) {
            instance = new LoginCallbackHolder();
        }
        return instance;
    }

    /**
     * Replaces any earlier callback; unlike PayCallbackHolder it is not cleared after a result, so
     * every later result reaches it.
     */
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public void onLoginSuccess(String info) {
        if (callback != null) {
            callback.onLoginSuccess(info);
        }
    }

    public void onLoginFailed(String msg) {
        if (callback != null) {
            callback.onLoginError(msg);
        }
    }
}
