/*
 * Shows the payment page for one order and reports how the payment ended. onCreate builds the page
 * URL from SdkUtils' query and the URL-encoded order extras, and loads it with PayBridge exposed
 * to the page's JavaScript. PayBridge's messages arrive through EventBus on the main thread. Every
 * failure path goes through PayResultDispatcher, whose take() clears the callback, so each payment
 * reports at most once.
 */
package com.nordevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordevik.common.BaseActivity;
import com.nordevik.common.EventMessage;
import com.nordevik.customWebView.PayBridge;
import com.nordevik.pay.PayResultDispatcher;
import com.nordevik.utils.SdkUtils;

import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The pay page started by HYSDK_Lite.pay: loads the order (extras fee, goods, sid, attach) into a
 * WebView whose page talks back through PayBridge, which posts EventMessage 10001 (close), 10002
 * (open a pay app's URL) and 10003 (close after success).
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        // PayBridge is called from page scripts, so JavaScript must be on; DOM storage is enabled
        // for the page's own scripts.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new PayBridge(this, webView), "PayBridge");
        // Each page load shows BaseActivity's loading indicator and hides it when the page
        // finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading("加载中...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }
        });
        // Registered before the page loads so no PayBridge message is missed; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        // Each extra is URL-encoded and a missing one is sent as an empty value, e.g. a missing
        // attach gives "&attach=".
        String url = "https://game.sdk.example/pay?" + SdkUtils.buildQueryString(this) + SdkUtils.getUserQuery(this)
                + "&fee=" + encode(intent.getStringExtra("fee"))
                + "&goods=" + encode(intent.getStringExtra("goods"))
                + "&sid=" + encode(intent.getStringExtra("sid"))
                + "&attach=" + encode(intent.getStringExtra("attach"));
        webView.loadUrl(url);
    }

    /**
     * UTF-8 is always supported, so the catch only guards the checked exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessage message) {
        // 10001 reports "支付取消" (payment cancelled) and finishes; the later onDestroy also calls
        // dispatchFailure, but take() has already cleared the callback, so the app hears it once.
        if (message.getCode() == 10001) {
            // 关闭支付页：成功后已派发结果，这里不会再报失败
            PayResultDispatcher.getInstance().dispatchFailure("支付取消");
            finish();
        } else if (message.getCode() == 10002) {
            // If no installed app handles the URL, startActivity throws; the error is only logged
            // and the pay page stays open.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(message.getExtra()))));
            } catch (Exception e) {
                Log.e("hysdk_lite", "无法打开支付应用");
            }
        } else if (message.getCode() == 10003) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // isFinishing is false when the activity is destroyed for a configuration change, so no
        // cancellation is reported then.
        if (isFinishing()) {
            // 支付页结束（返回键等）而没有结果：同关闭支付页，报支付取消
            PayResultDispatcher.getInstance().dispatchFailure("支付取消");
        }
        hideLoading();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
