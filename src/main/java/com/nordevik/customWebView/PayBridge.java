/*
 * JavaScript bridge that exposes payment actions to a WebView page and turns each call into an
 * EventBus EventMessage. aliPay and wxPay forward the page's url with data 0 or 1 under code
 * 10002, and closePayPage posts 10001. paymentSuccess builds a PayResultItem, hands it to
 * PayResultDispatcher, reports the purchase to GameReportHelper and GDTAction, then posts 10003
 * after 500 ms.
 */
package com.nordevik.customWebView;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bytedance.applog.GameReportHelper;
import com.nordevik.bean.PayResultItem;
import com.nordevik.common.EventMessage;
import com.nordevik.pay.PayResultDispatcher;
import com.qq.gdt.action.GDTAction;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PayBridge {
    private Context context;
    private WebView webView;

    public PayBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * JavascriptInterface methods are invoked on a WebView background thread, not the main thread,
     * so subscribers choose their own thread mode.
     */
    @JavascriptInterface
    public void aliPay(String jsonStr) {
        try {
            // Malformed JSON throws here, and the call is dropped without posting.
            JSONObject jsonObject = new JSONObject(jsonStr);
            // optString yields "" when url is absent, so an empty url is still posted.
            String url = jsonObject.optString("url");
            EventBus.getDefault().post(new EventMessage(10002, 0, url));
        } catch (Exception e) {

        }
    }

    @JavascriptInterface
    public void wxPay(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String url = jsonObject.optString("url");
            EventBus.getDefault().post(new EventMessage(10002, 1, url));
        } catch (Exception e) {

        }
    }

    @JavascriptInterface
    public void closePayPage() {
        EventBus.getDefault().post(new EventMessage(10001, null));
    }

    @JavascriptInterface
    public void paymentSuccess(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            PayResultItem resultItem = new PayResultItem();
			// Keys map one to one, except payType, which is read from the lowercase key "paytype".
			resultItem.payAccountId = jsonObject.optString("payAccountId");
            resultItem.orderId = jsonObject.optString("orderId");
            resultItem.amount = jsonObject.optString("amount");
            resultItem.currency = jsonObject.optString("currency");
            resultItem.payType = jsonObject.optString("paytype");
            PayResultDispatcher.getInstance().dispatchSuccess(resultItem);
            // amount is read as an int here but as a double below; for example, "6.5" gives 6 here
            // and 650 below.
            GameReportHelper.onEventPurchase(jsonObject.optString("type"), jsonObject.optString("goods"),
                    jsonObject.optString("goodsid"), jsonObject.optInt("num"),
                    resultItem.payType, resultItem.currency, jsonObject.optBoolean("success"),
                    jsonObject.optInt("amount"));
            JSONObject object = new JSONObject();
            // The value is sent in hundredths, so 6.5 becomes 650; a missing amount gives NaN,
            // which Math.round turns into 0.
            object.put("value", Math.round(jsonObject.optDouble("amount") * 100));
            object.put("name", jsonObject.optString("goods"));

            GDTAction.logAction("PURCHASE", object);
        } catch (Exception e) {

        }
        // This runs whether or not parsing succeeded, posting 10003 500 ms later; new Handler()
        // needs a Looper on the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventMessage(10003, null));
            }
        }, 500);
    }
}
