/*
 * Tallies looped messages and blocks reported through the FrozenListener callbacks. On each move
 * to the background it queues a job on the JobManager's single thread, which sends the tallies,
 * the block ratio and the session length as gzipped JSON to the block-rate path. A return to the
 * foreground flagged as a new session queues a reset of all four counters on that same thread. The
 * reset therefore runs after any send queued before it.
 */
package com.qualafen.crashreporter.core.block;

import android.app.Activity;
import android.content.Context;

import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.utils.DebugLog;
import com.qualafen.crashreporter.utils.DeliverUtils;
import com.qualafen.crashreporter.utils.JobManager;

import org.json.JSONObject;

/**
 * Counts main-looper messages and blocks in an app session and posts the session's block rate
 * when the app goes to the background. A new session starts the counts again.
 */
final class BlockRateProvider implements BlockRateMonitor.FrozenListener, IAppSessionListener {

    private static final String TAG = "BlockRateProvider";

    private final Context mContext;
    private final CrashReportParams mParams;
    private final ISamplerStrategy mStrategy;

    /** Touched only on the JobManager thread. */
    private long mLoopCount;
    private long mBlockCount;
    private long mBlockTime;
    /**
     * Set at construction and again at each new-session reset; the posted session field is the ms
     * elapsed since then.
     */
    private long mSessionStart = System.currentTimeMillis();

    BlockRateProvider(Context context, CrashReportParams params, ISamplerStrategy strategy) {
        mContext = context;
        mParams = params;
        mStrategy = strategy;
    }

    @Override
    public void onFrozenEvent(long timeCost, long threadTimeCost) {
        // Each block adds one to the count and its wall-clock cost in ms to the running total.
        mBlockCount++;
        mBlockTime += timeCost;
    }

    @Override
    public void onFrozenLoopEvent(long startTime, long endTime) {
        mLoopCount++;
    }

    @Override
    public void onForegroundToBackground(Activity activity) {
        JobManager.getInstance().postRunnable(new Runnable() {
            @Override
            public void run() {
                postBlockRate();
            }
        });
    }

    @Override
    public void onBackgroundToForeground(Activity activity, final boolean isNewSession) {
        // A return within the same session keeps the counts growing, so the next send covers the
        // whole session so far.
        if (!isNewSession) return;
        JobManager.getInstance().postRunnable(new Runnable() {
            @Override
            public void run() {
                mLoopCount = 0;
                mBlockCount = 0;
                mBlockTime = 0;
                mSessionStart = System.currentTimeMillis();
            }
        });
    }

    private void postBlockRate() {
        // No looped messages means nothing to report, and it also keeps the ratio below from
        // dividing by zero.
        if (mLoopCount == 0) return;
        try {
            JSONObject body = new JSONObject();
            body.put("pname", mParams.getProcessName());
            body.put("pchv", CrashReporter.getInstance().getPatchVersion());
            body.put("threshold", mStrategy.getSampleThreshold());
            body.put("loops", mLoopCount);
            body.put("blocks", mBlockCount);
            body.put("blockTime", mBlockTime);
            // Blocks per looped message, e.g. 3 blocks over 1200 loops gives 0.0025; without the
            // cast the long division would give 0.
            body.put("rate", (double) mBlockCount / mLoopCount);
            body.put("session", System.currentTimeMillis() - mSessionStart);
            boolean ok = DeliverUtils.postWithGzip(body.toString(),
                    DeliverUtils.constructUrl(mContext, DeliverUtils.PATH_BLOCK_RATE));
            DebugLog.log(TAG, "block rate sent: " + ok);
        } catch (Exception e) {
            DebugLog.e(TAG, "block rate failed: " + e);
        }
    }
}
