/*
 * Runs the game in an Egret native runtime inside one FrameLayout and bridges it to native
 * features. onCreate starts the runtime on an index.html under the app's LL directory. It then
 * registers named external interfaces, each a callback the game invokes with a string, mostly
 * JSON, which is parsed and passed to the video, notification, upload, pay, login, ad and share
 * helpers. Answers go back through ExtenrnalCall, which posts launcher.callExternalInterface to
 * the UI thread. Lifecycle callbacks are forwarded to both the launcher and HYSDK_Lite, and
 * activityIsPause follows the paused state.
 */
package com.bralatia.lianlian.iqiyi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.bralatia.lianlian.iqiyi.notification.GameNotification;
import com.bralatia.lianlian.iqiyi.notification.GameReceiver;
import com.bralatia.lianlian.iqiyi.uploadUtil.UploadUtil;
import com.bralatia.lianlian.iqiyi.utils.LLog;
import com.bralatia.lianlian.iqiyi.utils.QiyiLog;
import com.bralatia.lianlian.iqiyi.utils.Utils;
import com.nordevik.HYSDK_Lite;
import com.nordevik.interfaceListener.InitCallback;
import com.ralvotix.ADUtils;
import com.alvito.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

import java.io.File;

/**
 * The game screen: hosts the game runtime over the files LaunchActivity downloaded, answers the
 * game's native calls and talks back to the game through ExtenrnalCall.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    /** True from onPause until onResume; NativeVideo holds playback while it is set. */
    public boolean activityIsPause = false;

    /**
     * Created in onCreate and used by every handler and lifecycle method, so all of them assume
     * onCreate has already run.
     */
    NativeLauncher launcher;
    private FrameLayout boot_splash;
    private GameNotification gameNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The FrameLayout is the content view and holds the runtime's view. NativeVideo is handed
        // the same layout together with the launcher.
        boot_splash = new FrameLayout(this);
        setContentView(boot_splash);

        launcher = new NativeLauncher(this);
        boot_splash.addView(launcher.getView());
        // LaunchActivity keeps the game under LL/<RESOURCE_URI>/<ANDROID_FORMAL>/, and leaves the
        // site it downloaded from in FORMAL_PATH.
        File index = new File(getExternalFilesDir("LL").getAbsolutePath() + "/" + Path.RESOURCE_URI + "/" + Path.ANDROID_FORMAL + "/index.html");
        launcher.startRuntime(index, Path.FORMAL_PATH);

        // NativeVideo is given the activity, the launcher and the layout, and is not kept in a
        // field of this class.
        NativeVideo nativeVideo = new NativeVideo();
        nativeVideo.init(this, launcher, boot_splash);
        nativeVideo.setExternalInterfaces();

        // GameReceiver is handed this activity through a static setter before sendNotification is
        // registered below.
        GameReceiver.setMainActivity(this);
        gameNotification = new GameNotification(this);
        setExternalInterfaces();

        // Upload, pay and WeChat login: the game's calls for them.
        WXEntryActivity.Initialize(this);
        // One UploadUtil serves every upload interface, so cancelUpload and cancelVideoUpload act
        // on the same instance that imageUpLoad and videoCompress use.
        final UploadUtil uploadUtil = new UploadUtil(this);
        launcher.setExternalInterface("wxLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                // If Utils.isWeixinAvilible reports false, the game is told at once through
                // WXSdkFail with an empty value. Otherwise a SendAuth request with scope
                // snsapi_userinfo is sent, and this callback returns without an answer.
                if (Utils.isWeixinAvilible(MainActivity.this)) {
                    // The API object is created and registered again on each login call.
                    IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, WXEntryActivity.APP_ID, true);
                    api.registerApp(WXEntryActivity.APP_ID);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_user_info";
                    api.sendReq(req);
                } else {
                    ExtenrnalCall("WXSdkFail", "");
                }
            }
        });
        launcher.setExternalInterface("pay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                try {
                    // A new QuickManager is made for each payment and given the raw value; an
                    // exception is only logged, and the game gets no reply from here.
                    new QuickManager(MainActivity.this).pay(value);
                } catch (Exception e) {
                    LLog.e(TAG, "pay " + value + " failed: " + e);
                }
            }
        });
        launcher.setExternalInterface("uploadRes", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                try {
                    // The value must be JSON with the string fields path, url and token; a missing
                    // field throws JSONException, and the upload is not started.
                    JSONObject params = new JSONObject(value);
                    uploadUtil.imageUpLoad(params.getString("path"), params.getString("url"), params.getString("token"));
                } catch (Exception e) {
                    LLog.e(TAG, "uploadRes " + value + " failed: " + e);
                }
            }
        });
        launcher.setExternalInterface("cancelUpload", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                uploadUtil.cancelUpload();
            }
        });
        launcher.setExternalInterface("cancelVideoUpload", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                uploadUtil.cancelVideoUpload();
            }
        });
        launcher.setExternalInterface("setVideoThumb", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                try {
                    JSONObject params = new JSONObject(value);
                    // Stores the path-to-thumb pair in the shared UploadUtil; both fields are
                    // required.
                    uploadUtil.putVideoMap(params.getString("path"), params.getString("thumb"));
                } catch (Exception e) {
                    LLog.e(TAG, "setVideoThumb " + value + " failed: " + e);
                }
            }
        });
        launcher.setExternalInterface("compressVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                try {
                    JSONObject params = new JSONObject(value);
                    // All four fields are read before videoCompress is called, so one missing
                    // field skips the whole call.
                    uploadUtil.videoCompress(params.getString("path"), params.getString("outPath"), params.getString("url"), params.getString("token"));
                } catch (Exception e) {
                    LLog.e(TAG, "compressVideo " + value + " failed: " + e);
                }
            }
        });

        // HYSDK_Lite is initialised last in onCreate, and its outcome is only logged.
        HYSDK_Lite.init(this, new InitCallback() {
            @Override
            public void onInitSuccess() {
                QiyiLog.d(TAG, "HYSDK init success");
            }

            @Override
            public void onInitError(String error) {
                QiyiLog.d(TAG, "HYSDK init error: " + error);
            }
        });
    }

    /**
     * Called from onCreate after gameNotification is assigned; the sendNotification handler
     * depends on that field.
     */
    private void setExternalInterfaces() {
        launcher.setExternalInterface("sendNotification", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                try {
                    gameNotification.send(value);
                } catch (Exception e) {
                    LLog.e(TAG, "sendNotification " + value + " failed: " + e);
                }
            }
        });
        launcher.setExternalInterface("showRewardVideoAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                // Unlike the other handlers here, the ad load is posted to the UI thread rather
                // than run on the thread the launcher calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject params = new JSONObject(value);
                            // The JSON needs codeId, userId, an int amount, rewardName and
                            // mediaExtra; the listener's outcome reaches the game as
                            // rewardVideoResult with "true" or "false".
                            ADUtils.loadRewardVideoAd(MainActivity.this, params.getString("codeId"), params.getString("userId"),
                                    params.getInt("amount"), params.getString("rewardName"), params.getString("mediaExtra"),
                                    new ADUtils.RewardListener() {
                                        @Override
                                        public void onSuccess() {
                                            ExtenrnalCall("rewardVideoResult", "true");
                                        }

                                        @Override
                                        public void onFail() {
                                            ExtenrnalCall("rewardVideoResult", "false");
                                        }
                                    });
                        } catch (Exception e) {
                            LLog.e(TAG, "showRewardVideoAd " + value + " failed: " + e);
                        }
                    }
                });
            }
        });
        launcher.setExternalInterface("shareReport", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String value) {
                try {
                    JSONObject params = new JSONObject(value);
                    // The JSON needs title and link as strings and stype as an int; a type
                    // mismatch or missing field is logged and nothing is reported.
                    HYSDK_Lite.shareReport(MainActivity.this, params.getString("title"), params.getString("link"), params.getInt("stype"));
                } catch (Exception e) {
                    LLog.e(TAG, "shareReport " + value + " failed: " + e);
                }
            }
        });
    }

    /** Hands a message to the game, on the UI thread. */
    public void ExtenrnalCall(final String name, final String value) {
        // Callable from any thread: off the UI thread the call is queued, and on it runOnUiThread
        // runs the Runnable at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launcher.callExternalInterface(name, value);
            }
        });
    }

    /** A finished login, handed to the game. */
    public void userLogin(String info) {
        ExtenrnalCall("onLoginSuccess", info);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityIsPause = true;
        launcher.onPause();
        HYSDK_Lite.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityIsPause = false;
        launcher.onResume();
        HYSDK_Lite.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        HYSDK_Lite.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HYSDK_Lite.onRestart();
    }

    @Override
    protected void onDestroy() {
        // The launcher and the SDK are torn down before super.onDestroy, the reverse of the other
        // lifecycle methods, which call super first.
        launcher.onDestroy();
        HYSDK_Lite.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are also passed to HYSDK_Lite; this class makes no permission request
        // of its own.
        HYSDK_Lite.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
