/*
 * Plain int constants naming ad style codes and ad event codes.
 */
package com.nordevik.bean;

public class HyAdType {
    public static final int AD_STYPE_REWARDVIDEO = 1;
    public static final int AD_STYPE_NATIVE = 2;
    public static final int AD_STYPE_BANNER = 3;
    public static final int AD_STYPE_INTERACTION = 4;

    /**
     * Event codes use only 1, 3 and 5.
     */
    public static final int AD_LTYPE_SHOW = 1;
    public static final int AD_LTYPE_REWARDVERIFY = 3;
    public static final int AD_LTYPE_CLICK = 5;


}
