/*
 * Sends debug and error messages to android.util.Log through dd and e, each tagged by
 * getUnitedTags so all entries share one prefix.
 */
package com.bralatia.lianlian.iqiyi.utils;

import android.text.TextUtils;
import android.util.Log;

public class LLog {

	public static final boolean Debug = false;
	private static final String TAG = "llxq-";

	public static void dd(String tag, String msg) {
		Log.d(getUnitedTags(tag), msg);
	}

	public static void e(String tag, String msg) {
		Log.e(getUnitedTags(tag), msg);
	}

	public static void v(String tag,String msg){
		
	}
	
	public static void i(String tag,String msg){
		
	}
	public static void d(String tag,String msg){
		
	}
	
	/**
	 * A null or empty tag gives the bare prefix "llxq-", and "Net" gives "llxq-Net".
	 */
	private static String getUnitedTags(String tag) {
		if (TextUtils.isEmpty(tag)) {
			return TAG;
		} else {
			return TAG + tag;
		}
	}
}
