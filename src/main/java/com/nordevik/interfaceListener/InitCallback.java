package com.nordevik.interfaceListener;

/**
 * Callback reporting whether initialization succeeded or failed with an error message.
 */
public interface InitCallback {
    void onInitSuccess();
    void onInitError(String error);
}
