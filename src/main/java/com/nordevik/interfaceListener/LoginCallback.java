package com.nordevik.interfaceListener;

/**
 * Callback receiving a player string on login success, or an error message.
 */
public interface LoginCallback {
    void onLoginSuccess(String player);
    void onLoginError(String error);
}
