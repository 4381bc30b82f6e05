/*
 * Repeatedly runs a subclass's doCollect on the timer handler while sampling is on. start posts
 * the first run after the strategy's stack-collect threshold, and each run reposts itself every
 * sample interval. stop clears the flag and removes the pending callback. Both start and stop do
 * nothing when there is no strategy or it reports that no sampling is needed.
 */
package com.qualafen.crashreporter.core.block;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 执行采样任务
 */
abstract class AbstractStackCollector {

  private static final int DEFAULT_SAMPLE_INTERVAL = 300;
  private long mSampleInterval = DEFAULT_SAMPLE_INTERVAL;
  private AtomicBoolean mShouldSample = new AtomicBoolean(false);
  private ISamplerStrategy mSamplerStrategy = null;

  AbstractStackCollector(long sampleInterval) {
    // A zero interval falls back to 300 ms.
    mSampleInterval = 0 == sampleInterval ? DEFAULT_SAMPLE_INTERVAL : sampleInterval;
  }

  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      doCollect();
      // The flag is checked after collecting, so a stop during doCollect ends the chain here.
      if (mShouldSample.get()) {
        HandlerThreadFactory.getTimerThreadHandler().postDelayed(mRunnable, mSampleInterval);
      }
    }
  };

  public void start() {
    if (null == mSamplerStrategy || !mSamplerStrategy.isNeedSampler()) {
      return;
    }

    if (mShouldSample.get()) return;
    mShouldSample.set(true);

    // 异步延迟采集栈
    HandlerThreadFactory.getTimerThreadHandler().removeCallbacks(mRunnable);
    HandlerThreadFactory.getTimerThreadHandler().postDelayed(mRunnable, mSamplerStrategy.getStackCollectThreshold());
  }

  public void stop() {
    if (null == mSamplerStrategy || !mSamplerStrategy.isNeedSampler()) {
      return;
    }

    if (!mShouldSample.get()) return;
    mShouldSample.set(false);
    HandlerThreadFactory.getTimerThreadHandler().removeCallbacks(mRunnable);
  }

  /**
   * 间断性采集
   */
  abstract void doCollect();

  ISamplerStrategy getSamplerStrategy() {
    return mSamplerStrategy;
  }

  void setSamplerStrategy(ISamplerStrategy samplerStrategy) {
    this.mSamplerStrategy = samplerStrategy;
  }
}
