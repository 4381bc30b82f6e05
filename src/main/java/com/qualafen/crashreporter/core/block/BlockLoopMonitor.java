/*
 * Acts as the main Looper's Printer, which is called once before and once after each dispatched
 * message, and turns each pair of calls into loop timing. On the first call it stamps wall and
 * thread time and starts both child monitors. On the second it reports the loop span, then reports
 * a block when the wall time exceeds the strategy's sample threshold and the timings pass a sanity
 * check, then ends both monitors. Every event goes to the block monitor first and then to the rate
 * monitor.
 */
package com.qualafen.crashreporter.core.block;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Printer;

public final class BlockLoopMonitor extends AbstractMonitor implements Printer {
  private static final String TAG = "BlockLoopMonitor";

  private long mStartTimestamp;
  private long mStartThreadTimestamp;
  /**
   * Toggles on each println, so start and end are told apart only by strict alternation.
   */
  private boolean mPrintingStarted;
  private BlockMonitor mBlockMonitor;
  private BlockRateMonitor mBlockRateMonitor;

  BlockLoopMonitor(@NonNull ISamplerStrategy samplerStrategy, @NonNull BlockMonitor blockMonitor, @NonNull BlockRateMonitor blockRateMonitor) {
    super(samplerStrategy);
    this.mBlockMonitor = blockMonitor;
    this.mBlockRateMonitor = blockRateMonitor;
  }

  @Override
  public void println(String x) {
    // Enabled when either child is; a child that is off still gets the calls and checks its own
    // flag.
    if (!isEnable()) {
      return;
    }
    if (!mPrintingStarted) {
      mStartTimestamp = System.currentTimeMillis();
      mStartThreadTimestamp = SystemClock.currentThreadTimeMillis();
      mPrintingStarted = true;

      printingOnceStart(mStartTimestamp, mStartThreadTimestamp);
    } else {
      mPrintingStarted = false;
      final long endTimestamp = System.currentTimeMillis();

      notifyLoopEvent(endTimestamp);
      if (isBlock(endTimestamp)) {
        notifyBlockEvent(endTimestamp);
      }

      printingOnceEnd(endTimestamp, endTimestamp);
    }

  }

  private boolean isBlock(long endTimestamp) {
    long threshold = getSamplerStrategy().getSampleThreshold();
    // With a 300 ms threshold, a 350 ms message is a block and one of exactly 300 ms is not.
    return endTimestamp - mStartTimestamp > threshold;
  }

  private void notifyBlockEvent(long end) {
    long endThreadTimestamp = SystemClock.currentThreadTimeMillis();
    final long timeCost = end - mStartTimestamp;
    final long threadTimeCost = endThreadTimestamp - mStartThreadTimestamp;
    if (isDirty(timeCost, threadTimeCost)) {
      return;
    }

    notifyBlockEvent(timeCost, threadTimeCost);
  }

  private void notifyLoopEvent(long end) {
    notifyLoopEvent(mStartTimestamp, end);
  }

  @Override
  boolean isEnable() {
    return !(null == mBlockMonitor || !mBlockMonitor.isEnable()) || (null != mBlockRateMonitor && mBlockRateMonitor.isEnable());
  }

  @Override
  public void printingOnceStart(long realTime, long threadTime) {
    mBlockMonitor.printingOnceStart(realTime, threadTime);
    mBlockRateMonitor.printingOnceStart(realTime, threadTime);
  }

  @Override
  public void printingOnceEnd(long realTime, long threadTime) {
    mBlockMonitor.printingOnceEnd(realTime, threadTime);
    mBlockRateMonitor.printingOnceEnd(realTime, threadTime);
  }

  @Override
  public void notifyBlockEvent(long timeCost, long threadTimeCost) {
    mBlockMonitor.notifyBlockEvent(timeCost, threadTimeCost);
    mBlockRateMonitor.notifyBlockEvent(timeCost, threadTimeCost);
  }

  @Override
  public void notifyLoopEvent(long start, long end) {
    mBlockMonitor.notifyLoopEvent(start, end);
    mBlockRateMonitor.notifyLoopEvent(start, end);
  }

  private boolean isDirty(final long timeCost, long threadTimeCost) {
    // Spans under 1 ms of thread time, or over 10 s of wall or thread time, are dropped; 800 ms of
    // wall time with 0 ms of thread time is ignored.
    if (threadTimeCost < 1) return true;

    // timeCost > 10秒属于异常情况，忽略
    if (timeCost > 1000 * 10) return true;

    // threadTimeCost > 10秒属于异常情况，忽略
    if (threadTimeCost > 1000 * 10) return true;

    return false;
  }

}
