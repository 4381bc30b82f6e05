package com.qualafen.crashreporter.core.block;

/**
 * A watcher of main-looper messages: told when each message starts and ends, of each loop and of
 * each block.
 */
abstract class AbstractMonitor {

    private final ISamplerStrategy mSamplerStrategy;

    AbstractMonitor(ISamplerStrategy samplerStrategy) {
        mSamplerStrategy = samplerStrategy;
    }

    ISamplerStrategy getSamplerStrategy() {
        return mSamplerStrategy;
    }

    abstract boolean isEnable();

    public void printingOnceStart(long realTime, long threadTime) {
    }

    public void printingOnceEnd(long realTime, long threadTime) {
    }

    public void notifyBlockEvent(long timeCost, long threadTimeCost) {
    }

    public void notifyLoopEvent(long start, long end) {
    }
}
