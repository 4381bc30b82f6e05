/*
 * Writes each reported block's wall time and thread time to the info log, followed by whatever
 * stack the shared collector sampled last.
 */
package com.qualafen.crashreporter.core.block;

import com.qualafen.crashreporter.utils.DebugLog;

/**
 * Logs each block with the main thread's sampled stack.
 */
final class LoggerBlockProvider implements BlockMonitor.BlockListener {

    private static final String TAG = "LoggerBlockProvider";

    private final BlockStackCollector mBlockStackCollector;

    LoggerBlockProvider(BlockStackCollector blockStackCollector) {
        mBlockStackCollector = blockStackCollector;
    }

    @Override
    public void onBlockEvent(long timeCost, long threadTimeCost) {
        // The stack is read when the block is reported, so it is the newest sample, or empty if
        // none was taken.
        DebugLog.log(TAG, "block " + timeCost + " ms (thread " + threadTimeCost + " ms)\n"
                + mBlockStackCollector.getStackString());
    }
}
