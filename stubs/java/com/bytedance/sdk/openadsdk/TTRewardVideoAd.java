// Stand-in for the ad SDK's reward video (com.bytedance.sdk.openadsdk.TTRewardVideoAd): showing it
// reports the show, plays a video of VIDEO_MS, then video complete, the reward verify with the
// slot's reward name and amount, and close. The viewer may skip while it plays (skip()).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {
    public static final long VIDEO_MS = 15000;
    private static TTRewardVideoAd playing;

    private final AdSlot slot;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener listener;
    private TTAppDownloadListener downloadListener;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            playing = null;
            if (listener != null) {
                listener.onVideoComplete();
                listener.onRewardVerify(true, slot.getRewardAmount(), slot.getRewardName());
                listener.onAdClose();
            }
        }
    };

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        playing = this;
        if (listener != null) {
            listener.onAdShow();
        }
        main.postDelayed(end, VIDEO_MS);
    }

    /** The ad on screen, or null. */
    public static TTRewardVideoAd playing() {
        return playing;
    }

    /** The viewer skips the video: skipped, then closed without a reward. */
    public void skip() {
        if (playing != this) {
            return;
        }
        playing = null;
        main.removeCallbacks(end);
        if (listener != null) {
            listener.onSkippedVideo();
            listener.onAdClose();
        }
    }
}
