package com.qualafen.crashreporter.core.block;

/**
 * When the main looper is watched and its stack sampled.
 */
interface ISamplerStrategy {

    /** Whether monitoring is on. */
    boolean isNeedSampler();

    /** ms a message runs before its stack is first sampled. */
    long getStackCollectThreshold();

    /** ms a message must run to count as a block. */
    long getSampleThreshold();
}
