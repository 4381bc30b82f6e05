/*
 * Drives the payment page that HYSDK_Lite.pay opens. setUp stores user 700, calls pay from a host
 * activity, and builds WebViewActivity from the intent that pay started. Tests reach the page's
 * WebView as the content view's first child and call the PayBridge JavaScript interface directly,
 * as page script would. Every PayCallback outcome is appended to results, so each test checks both
 * what was reported and that it was reported only once.
 */
package com.nordevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nordevik.HYSDK_Lite;
import com.nordevik.SdkTestSupport;
import com.nordevik.bean.PayResultItem;
import com.nordevik.customWebView.PayBridge;
import com.nordevik.interfaceListener.PayCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final List<String> results = new ArrayList<>();
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity page;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        SdkTestSupport.storeUser("700");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HYSDK_Lite.pay(host, "6", "钻石", "s1", "a&b", new PayCallback() {
            @Override
            public void onSuccess(PayResultItem resultItem) {
                // Joins order id, amount and pay type into one string so a single comparison shows
                // what reached the game.
                results.add("paid " + resultItem.orderId + " " + resultItem.amount + " " + resultItem.payType);
            }

            @Override
            public void onError(String error) {
                results.add("error " + error);
            }
        });
        // The page is built from the intent pay started, so it carries the order parameters passed
        // above.
        Intent intent = shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        page = controller.get();
        // Relies on the page placing its WebView as the first child of android.R.id.content.
        web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private PayBridge bridge() {
        return (PayBridge) shadowOf(web).getJavascriptInterface("PayBridge");
    }

    @Test
    public void payOpensThePageWithTheOrderAndShowsLoadingWhileItLoads() {
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded URL carries the game id, the stored uid and token, and the order; the goods
        // name is percent-encoded and the & in attach is escaped as %26.
        assertTrue(url, url.startsWith("https://game.sdk.example/pay?inm=1&gameid=1001"));
        assertTrue(url, url.contains("&uid=700&token=t700&time="));
        assertTrue(url, url.endsWith("&fee=6&goods=%E9%92%BB%E7%9F%B3&sid=s1&attach=a%26b"));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // Page start and finish are invoked on the page's own WebViewClient, which shows and then
        // hides the loading dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TextView tip = loading.findViewById(page.getResources().getIdentifier("tip_tv", "id", page.getPackageName()));
        assertEquals("加载中...", tip.getText().toString());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(loading.isShowing());
    }

    @Test
    public void paymentSuccessPaysOnceAndClosesThePage() {
        bridge().paymentSuccess("{\"orderId\":\"o1\",\"amount\":6,\"paytype\":\"wx\",\"goods\":\"钻石\"}");
        assertEquals("[paid o1 6 wx]", results.toString());
        assertFalse(page.isFinishing());
        // The page closes only once the delayed post due within 500 ms runs, so it is not
        // finishing right after the success.
        SdkTestSupport.advance(500);
        assertTrue(page.isFinishing());
        // a close after the success, and the page's end, report nothing more
        bridge().closePayPage();
        controller.pause().stop().destroy();
        assertEquals(1, results.size());
    }

    @Test
    public void closingThePageReportsAnErrorAndPayAppsOpenByUrl() {
        // A pay-app URL is opened with an ACTION_VIEW intent and reports nothing; only closing the
        // page reports the cancel error.
        bridge().wxPay("{\"url\":\"weixin://wap/pay?prepayid=p1\"}");
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://wap/pay?prepayid=p1", view.getDataString());
        assertTrue(results.isEmpty());

        bridge().closePayPage();
        assertEquals("[error 支付取消]", results.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backOnThePageReportsTheCancelOnce() {
        // Back finishes the page and reports the cancel once, even after the rest of the lifecycle
        // runs.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("[error 支付取消]", results.toString());
    }

    @Test
    public void aPermissionResultForThePageKeepsItOpen() {
        // A permission result with request code 100 is handled without finishing the page.
        page.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(page.isFinishing());
    }
}
