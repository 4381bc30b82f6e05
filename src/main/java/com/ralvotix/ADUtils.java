/*
 * Loads and shows reward video ads through the bytedance openadsdk, allowing one request per ad
 * code id at a time. init must run first: it prepares logging and the shared TTAdNative that every
 * load goes through. loadRewardVideoAd marks the code id busy in a shared set, then a new
 * MyRewardVideoAd builds the ad slot, loads the ad, shows it once it is cached and reports the
 * outcome to the caller's RewardListener. The load, playback, skip and close callbacks clear the
 * busy mark so the same code id can be requested again. Failures are posted to MonitorHelper, and
 * show, click and verified-reward events go to ShowADReportForHY.
 */
package com.ralvotix;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bralatia.lianlian.iqiyi.ShowADReportForHY;
import com.bralatia.lianlian.iqiyi.mon.MonitorHelper;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class ADUtils {
    /**
     * Receives the result of one reward video request. onSuccess comes only from a close after a
     * true reward verification; onFail comes from a load error, a cache callback with no loaded
     * ad, a video error, a skip, or a close without verification.
     */
    public interface RewardListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Shared loader set by init; show calls it directly, so init has to run before any ad is
     * requested.
     */
    static TTAdNative mTTAdNative;
    /**
     * Sets up logging and the ad manager before creating the loader, because createAdNative is
     * called on the manager that TTAdManagerHolder.init prepares.
     */
    public static void init(Context activity) {
        LogUtils.init(activity);
        TTAdManagerHolder.init(activity);
        mTTAdNative = TTAdManagerHolder.get().createAdNative(activity);
    }
    /**
     * Code ids with a request in progress. A concurrent set lets the callbacks add, remove and
     * test ids from any thread; this set type does not accept null elements.
     */
    public static Set<String> isShowMap = new ConcurrentSkipListSet<>();
    /**
     * Marks or clears a code id as busy. Removing an id that is not present does nothing, so
     * several callbacks of one playback (for example onVideoComplete followed by onAdClose) can
     * each clear it.
     */
    static void isShow(String  codeId, boolean isShow){
        if(isShow){
            isShowMap.add(codeId);
        }else{
            isShowMap.remove(codeId);
        }
    }
    static  boolean isShow(String  codeId){
        return isShowMap.contains(codeId);
    }
    /**
     * Returns at once, without calling the listener, when the code id is already busy. Otherwise
     * it marks the id busy before loading, so a second request for that id is ignored until a
     * callback frees it.
     */
    @MainThread
    public static void loadRewardVideoAd(final Activity activity, String code_id, String userId, int amount, String rewardName, String mediaExtra, final RewardListener listener) {
        Log.v("reward","loadRewardVideoAd:" + isShow(code_id));
        if( isShow(code_id) ){
            return;
        }
        isShow(code_id, true);
        // A fresh instance per request keeps each request's loaded ad and download toast state
        // separate.
        MyRewardVideoAd myRewardVideoAd = new MyRewardVideoAd(activity);
        myRewardVideoAd.show(code_id, userId, amount, rewardName, mediaExtra, listener);
    }

    /**
     * One request's state. show runs the sequence: load, then onRewardVideoAdLoad stores the ad
     * and attaches listeners, then onRewardVideoCached shows it.
     */
    public static class MyRewardVideoAd{
        Activity activity;
        public MyRewardVideoAd(Activity activity) {
            this.activity = activity;
        }
        /**
         * Set in onRewardVideoAdLoad and cleared after showing. onRewardVideoCached treats null as
         * meaning no ad was loaded.
         */
        TTRewardVideoAd mttRewardVideoAd;
        public void show(final String code_id, String userId, int amount, String rewardName, String mediaExtra, final RewardListener listener) {
            LogUtils.d("RewardVideo loadRewardVideoAd");
            // Reward name, amount, user id and mediaExtra come from the caller; both accepted
            // sizes are 1080 by 1920.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(code_id)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .setExpressViewAcceptedSize(1080, 1920)
                    .setRewardName(rewardName) //奖励的名称
                    .setRewardAmount(amount)  //奖励的数量
                    .setUserID(userId)//用户id
                    .setOrientation(1)
                    .setMediaExtra(mediaExtra) //自定义消息透传字段
                    .build();

            mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
                @MainThread
                @Override
                public void onError(int code, String message) {
                    // A load failure logs, posts the SDK error code and message to the monitor,
                    // shows the message, fails the listener and frees the code id.
                    LogUtils.d("loadRewardVideoAd onError " + code + " " + message);
                    MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_REWARD_LOAD_ERR_8,code+"","rewardvideo-loaderror",message);
                    TToast.show(activity, message);
                    if (listener != null)
                        listener.onFail();
                    isShow(code_id, false);
                }
                @MainThread
                @Override
                public void onRewardVideoCached() {
                    TToast.show(activity, "rewardVideoAd video cached");
                    // Showing depends on onRewardVideoAdLoad having stored the ad first. With a
                    // null listener the ad is not shown and the code id is simply freed.
                    if (mttRewardVideoAd != null) {
                        LogUtils.d("rewardVideoAd video cached");
                        if (listener != null) {
                            // The show is posted to the UI thread. Clearing the field afterwards
                            // means a later cached callback on this instance takes the failure
                            // branch instead of showing the same ad again.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //广告展示
                                    mttRewardVideoAd.showRewardVideoAd(activity);
                                    mttRewardVideoAd = null;
                                }
                            });

                        } else {
                            isShow(code_id, false);
                        }
                    } else {
                        // Cached without a stored ad: this reports a play error, fails the
                        // listener and frees the code id.
                        LogUtils.d("loadRewardVideoAd onRewardVideoCached fail");
                        MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_REWARD_PLAY_ERR_9,"-1","rewardvideo-playerror","请先加载广告");
                        if (listener != null)
                            listener.onFail();
                        isShow(code_id, false);
                        TToast.show(activity, "请先加载广告");
                    }
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd rewardVideoAd) {
                    LogUtils.d("loadRewardVideoAd onRewardVideoAdLoad");
                    TToast.show(activity, "rewardVideoAd loaded");
                    // Storing the ad here is what lets onRewardVideoCached show it.
                    mttRewardVideoAd=rewardVideoAd;
                    mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                        // Per-playback flags shared across callbacks; onAdClose reads both to
                        // choose success, failure, or silence after a skip.
                        boolean rewardVerify;
                        boolean skipped;

                        @Override
                        public void onAdShow() {
                            TToast.show(activity, "rewardVideoAd show");
                            ShowADReportForHY.report(activity, 1,1);

                            LogUtils.d("rewardVideoAd show");
                        }

                        @Override
                        public void onAdVideoBarClick() {
                            LogUtils.d("rewardVideoAd bar click");
                            TToast.show(activity, "rewardVideoAd bar click");
                            ShowADReportForHY.report(activity, 1,5);
                        }

                        @MainThread
                        @Override
                        public void onAdClose() {
                            LogUtils.d("rewardVideoAd close "+rewardVerify);
                            TToast.show(activity, "rewardVideoAd close");
                            // A close with no verification, or with a false one, counts as a
                            // failure (already sent to the listener when the video was skipped).
                            if (rewardVerify) {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_REWARD_PLAY_ERR_9,"-2","rewardvideo-playerror","rewardVerify fail");
                                if (listener != null && !skipped) {
                                    listener.onFail();
                                }
                            }
                            isShow(code_id, false);
                        }

                        @MainThread
                        @Override
                        public void onVideoComplete() {
                            // Completion frees the code id early, but the reward result still
                            // waits for onAdClose.
                            LogUtils.d("rewardVideoAd complete");
                            TToast.show(activity, "rewardVideoAd complete");
                            isShow(code_id, false);
                        }

                        @MainThread
                        @Override
                        public void onVideoError() {
                            LogUtils.d("onVideoError");
                            // A playback error fails the listener and frees the code id.
                            MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_REWARD_PLAY_ERR_9,"-3","rewardvideo-playerror","onVideoError");
                            TToast.show(activity, "rewardVideoAd error");
                            if (listener != null)
                                listener.onFail();
                            isShow(code_id, false);
                        }

                        /**
                         * 奖励验证回调
                         * @param rewardVerify 奖励验证结果
                         * @param rewardAmount 奖励的数量
                         * @param rewardName 奖励的名称
                         */
                        @Override
                        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                            LogUtils.d("onRewardVerify:" + rewardVerify + " amount:" + rewardAmount + " name:" + rewardName);
                            // onAdClose uses the last value stored here to decide success or
                            // failure; only a true result is reported to ShowADReportForHY.
                            this.rewardVerify = rewardVerify;
                            TToast.show(activity, "verify:" + rewardVerify + " amount:" + rewardAmount
                                    + " name:" + rewardName);
                            if (rewardVerify) {
                                ShowADReportForHY.report(activity, 1,3);
                            }
                        }

                        @Override
                        public void onSkippedVideo() {
                            LogUtils.d("onSkippedVideo");
                            TToast.show(activity, "rew7ardVideoAd has onSkippedVideo");
                            // A skip fails here and clears the flag; the close that follows
                            // sends no second onFail for it.
                            skipped = true;
                            if (listener != null)
                                listener.onFail();
                            isShow(code_id, false);
                        }
                    });
                    // These callbacks only show toasts; mHasShowDownloadActive makes the
                    // "downloading" toast appear once per active period until onIdle resets it.
                    mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                        @Override
                        public void onIdle() {
                            mHasShowDownloadActive = false;
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!mHasShowDownloadActive) {
                                mHasShowDownloadActive = true;
                                TToast.show(activity, "下载中，点击下载区域暂停", Toast.LENGTH_LONG);

                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                            TToast.show(activity, "下载暂停，点击下载区域继续", Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                            TToast.show(activity, "下载失败，点击下载区域重新下载", Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                            TToast.show(activity, "下载完成，点击下载区域重新下载", Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                            TToast.show(activity, "安装完成，点击下载区域打开", Toast.LENGTH_LONG);
                        }
                    });

                }
            });
        }
        /**
         * Per-instance flag for the download listener; it starts false, so the first
         * onDownloadActive shows its toast.
         */
        private boolean mHasShowDownloadActive = false;
    }
}
