package com.nordevik.interfaceListener;

import com.nordevik.bean.PayResultItem;

/**
 * Callback receiving a PayResultItem on payment success, or an error string.
 */
public interface PayCallback {
    void onSuccess(PayResultItem resultItem);
    void onError(String error);
}
