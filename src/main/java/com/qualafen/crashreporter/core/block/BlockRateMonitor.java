/*
 * Passes loop timing and block events to an optional FrozenListener, handing each call to
 * JobManager to run later. Nothing is posted when the strategy says no sampling is needed or no
 * listener was given. A monitor built with the one-argument constructor therefore never posts.
 */
package com.qualafen.crashreporter.core.block;

import com.qualafen.crashreporter.utils.JobManager;

final class BlockRateMonitor extends AbstractMonitor {

  private FrozenListener mFrozenListener;

  interface FrozenListener {

    /**
     * 检测到发生卡顿
     */
    void onFrozenEvent(final long timeCost, final long threadTimeCost);

    /**
     * 检测到Looper正常执行一次
     *
     * @param startTime Looper start时间（ms）
     * @param endTime   Looper end时间（ms）
     */
    void onFrozenLoopEvent(long startTime, long endTime);
  }

  BlockRateMonitor(ISamplerStrategy samplerStrategy) {
    super(samplerStrategy);
    mFrozenListener = null;
  }

  BlockRateMonitor(ISamplerStrategy samplerStrategy, FrozenListener frozenListener) {
    super(samplerStrategy);
    mFrozenListener = frozenListener;
  }

  @Override
  boolean isEnable() {
    return getSamplerStrategy().isNeedSampler();
  }

  @Override
  public void notifyBlockEvent(final long timeCost, final long threadTimeCost) {
    // The arguments are final so the anonymous runnable can capture the values read when the event
    // happened.
    if (!isEnable() || null == mFrozenListener)
      return;

    JobManager.getInstance().postRunnable(new Runnable() {
      @Override
      public void run() {
        mFrozenListener.onFrozenEvent(timeCost, threadTimeCost);
      }
    });
  }

  @Override
  public void notifyLoopEvent(final long startTime, final long endTimestamp) {
    if (!isEnable() || null == mFrozenListener)
      return;

    JobManager.getInstance().postRunnable(new Runnable() {
      @Override
      public void run() {
        mFrozenListener.onFrozenLoopEvent(startTime, endTimestamp);
      }
    });
  }

}
