package com.qualafen.crashreporter.core.block;

/**
 * A message running longer than the threshold is a block; its stack is first sampled at half the
 * threshold, so a block always has a sample.
 */
final class NewBlockSampleStrategy implements ISamplerStrategy {

    private final long mThreshold;
    private volatile boolean mEnable;

    NewBlockSampleStrategy(long threshold, boolean enable) {
        mThreshold = threshold;
        mEnable = enable;
    }

    void setSampleSwitch(boolean enable) {
        mEnable = enable;
    }

    @Override
    public boolean isNeedSampler() {
        return mEnable;
    }

    @Override
    public long getStackCollectThreshold() {
        return mThreshold / 2;
    }

    @Override
    public long getSampleThreshold() {
        return mThreshold;
    }
}
