/*
 * Starts a payment through a payment SDK from an encrypted order handed over by the page. pay
 * unwraps the order, reads its fields by position, computes the amount and passes it with the
 * other fields to the SDK. The result arrives later in a callback, where only failures are
 * reported to the monitor. Any parsing or decryption failure is thrown to the caller.
 */
package com.bralatia.lianlian.iqiyi;

import com.bralatia.lianlian.iqiyi.mon.MonitorHelper;
import com.bralatia.lianlian.iqiyi.utils.LLog;
import com.nordevik.HYSDK_Lite;
import com.nordevik.bean.PayResultItem;
import com.nordevik.interfaceListener.PayCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickManager {
    private final String TAG = "QuickManager";
    private MainActivity hostActivity;
    public QuickManager(MainActivity hostActivity){
        this.hostActivity = hostActivity;
    }



    public void pay(String orderParam) throws Exception{
        JSONObject payParam = new JSONObject(orderParam);
        String tokenInfo = payParam.getString("token_info");
        String tokenKey = payParam.getString("token_key");

        // token_key is RSA-decrypted to yield the key that AES-decrypts token_info into a JSON
        // array.
        String det = EncryptUtil.rsaDecrypt(tokenKey);
        String result = EncryptUtil.aesDecrypt(tokenInfo, det);

        JSONArray decodeResultJsonObject = new JSONArray(result);

        // Fields are read by position, so the array needs at least 11 entries; a shorter one
        // throws JSONException.
        String tm = decodeResultJsonObject.get(0).toString();

        String order = decodeResultJsonObject.get(1).toString();
        String sign = decodeResultJsonObject.get(2).toString();
        String tx = decodeResultJsonObject.get(3).toString();
        String operating = decodeResultJsonObject.get(4).toString();
        String errCode = decodeResultJsonObject.get(5).toString();
        String orderCancel = decodeResultJsonObject.get(6).toString();
        String clientId = decodeResultJsonObject.get(7).toString();
        String son = decodeResultJsonObject.get(8).toString();
        String reqParam = decodeResultJsonObject.get(9).toString();
        String cpOrderId = decodeResultJsonObject.get(10).toString();


        // The amount is errCode times orderCancel as a float: "6.0" and "5" give 30.0, passed on
        // as "30.0"; orderCancel must be integer text or NumberFormatException is thrown.
        float rmbFloat = Float.valueOf(errCode) * (float)Integer.valueOf(orderCancel);
        String rmbStr = String.valueOf(rmbFloat);

        HYSDK_Lite.pay(this.hostActivity, rmbStr, reqParam, tx, clientId, new PayCallback() {
            @Override
            public void onSuccess(PayResultItem result) {
                LLog.d(TAG, "onSuccess");
            }

            @Override
            public void onError(String error) {
                LLog.e(TAG, "onError:" + error);
                // Failures are logged and posted to the monitor under the payment-failure id;
                // success is only logged.
                MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_PAYFAIL_5, "", "onError-hy", error);
            }
        });
    }




    private void slienceLogin(){
    }
}
