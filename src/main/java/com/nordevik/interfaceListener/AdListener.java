package com.nordevik.interfaceListener;

/**
 * Callbacks for ad errors, render outcome and reward verification results.
 */
public interface AdListener {
    void onError(int code, String message);

    void onRenderSuccess();

    void onRenderFail(String message,int code);

    void onRewardVerify(String params);
}
