/*
 * Brackets each main-looper message with the stack collector, starting it when the message begins
 * and stopping it when it ends, so stacks are sampled only while a message runs past the collect
 * threshold. Block events are handed to JobManager, which calls each registered listener in
 * registration order. Nothing is posted when sampling is off or no listener is registered.
 */
package com.qualafen.crashreporter.core.block;

import android.support.annotation.NonNull;

import com.qualafen.crashreporter.utils.JobManager;

import java.util.ArrayList;

final class BlockMonitor extends AbstractMonitor {

  interface BlockListener {
    void onBlockEvent(long timeCost, long threadTimeCost);
  }

  private ArrayList<BlockListener> mBlockListenerList = new ArrayList<>();
  private BlockStackCollector mBlockStackCollector;

  BlockMonitor(@NonNull ISamplerStrategy samplerStrategy, BlockStackCollector blockStackCollector) {
    super(samplerStrategy);
    mBlockStackCollector = blockStackCollector;
  }

  void registerBlockListener(BlockListener blockListener) {
    // Null listeners are skipped, so the loop in notifyBlockEvent never meets one.
    if (null != blockListener) {
      mBlockListenerList.add(blockListener);
    }
  }

  @Override
  boolean isEnable() {
    return getSamplerStrategy().isNeedSampler();
  }

  @Override
  public void printingOnceStart(long realTime, long threadTime) {
    if (!isEnable()) {
      return;
    }
    if (null != mBlockStackCollector) {
      mBlockStackCollector.start();
    }
  }

  @Override
  public void printingOnceEnd(long realTime, long threadTime) {
    if (!isEnable()) {
      return;
    }

    if (null != mBlockStackCollector) {
      mBlockStackCollector.stop();
    }
  }

  @Override
  public void notifyBlockEvent(final long timeCost, final long threadTimeCost) {
    if (!isEnable() || mBlockListenerList.size() <= 0)
      return;

    JobManager.getInstance().postRunnable(new Runnable() {
      @Override
      public void run() {
        for (BlockListener listener : mBlockListenerList) {
          listener.onBlockEvent(timeCost, threadTimeCost);
        }
      }
    });
  }

}
