/*
 * Wraps named SharedPreferences files. getInstance keeps one SpHelper per file name in a static
 * map, and each instance reuses a single Editor, committing synchronously after every put. Getters
 * give null, 0 or false for a missing key or an empty key. isAnotherDay and saveTimeAndUID work on
 * a file named by the caller, reading and writing today's year, month and day under "year",
 * "month" and "date"; saving after a check marks the day as seen.
 */
package com.bralatia.lianlian.iqiyi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.HashMap;
import java.util.Map;

public class SpHelper {

	public final static String PREFERENCE_NAME = "SETTING";

	public static final String DEVICEID = "deviceid";
	public static final String RANDOM = "RANDOM";
	public static final String UUID = "UUID";

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;


	public static class SharedPreferencesHelperContainer {
		/**
		 * Shared by every caller for the whole process; entries are never removed.
		 */
		public static Map<String, SpHelper> spHelperMap = new HashMap<String, SpHelper>();
	}

	public static SpHelper getInstance(Context context, String name) {
		// Only the Context passed on the first call for a name is used; later calls with that name
		// return the cached instance and ignore their Context.
		if (!SharedPreferencesHelperContainer.spHelperMap.containsKey(name)) {
			SharedPreferencesHelperContainer.spHelperMap.put(name, new SpHelper(context, name));
		}
		return SharedPreferencesHelperContainer.spHelperMap.get(name);
	}

	public SpHelper(Context context, String preference_name) {
		sp = context.getSharedPreferences(preference_name, Activity.MODE_PRIVATE);
		// This one editor serves all puts on this instance; each put commits at once.
		editor = sp.edit();
	}

	public String getStringValue(String key) {
		String value = null;
		if (key != null && !key.equals("")) {
			// A key never stored gives null.
			value = this.sp.getString(key, null);
		}
		return value;
	}

	public void putStringValue(String key, String value) {
		if (key != null && !key.equals("")) {
			editor.putString(key, value);
			// commit writes to disk before returning; its boolean result is ignored here.
			editor.commit();
		}
	}

	public void putIntValue(String key, int value) {
		if (key != null && !key.equals("")) {
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public int getIntValue(String key) {
		int value = 0;
		if (key != null && !key.equals("")) {
			// A stored 0 and a missing key both read as 0.
			value = sp.getInt(key, 0);
		}
		return value;
	}

	public void putLongValue(String key, long value) {
		if (key != null && !key.equals("")) {
			editor.putLong(key, value);
			editor.commit();
		}
	}

	public long getLongValue(String key) {
		long value = 0L;
		if (key != null && !key.equals("")) {
			// A stored 0L and a missing key both read as 0L.
			value = sp.getLong(key, 0L);
		}
		return value;
	}

	public void putBooleanValue(String key, boolean value) {
		if (!TextUtils.isEmpty(key)) {
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	public boolean getBooleanValue(String key) {
		boolean value = false;
		if (!TextUtils.isEmpty(key)) {
			// A stored false and a missing key both read as false.
			value = sp.getBoolean(key, false);
		}
		return value;
	}

	/**
	 * Reads the date saved by saveTimeAndUID in the same file and compares it with today's date.
	 */
	public boolean isAnotherDay(Context context, String prefName) {
		boolean result = false;

		// 系统标准时间
		Time time = new Time();
		time.setToNow();

		// 今日日期
		int tyear = time.year;
		// Time.month counts from 0, so adding 1 makes January 1; saveTimeAndUID stores months the
		// same way.
		int tmonth = time.month + 1;
		int tdate = time.monthDay;

		SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// 最后日期
		int savedyear = sharedPreferences.getInt("year", 0);
		int savedmonth = sharedPreferences.getInt("month", 0);
		int saveddate = sharedPreferences.getInt("date", 0);

		// A zero in any field means no date was saved yet, so the first check always gives true.
		if (savedyear == 0 || savedmonth == 0 || saveddate == 0) {
			result = true;
		} else {
			if (savedyear < tyear) {
				result = true;
			} else {

				if (savedmonth < tmonth) {
					result = true;
				} else {

					if (saveddate < tdate) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Stores only today's year, month and day, and commits them synchronously.
	 */
	public void saveTimeAndUID(Context context, String prefName) {
		// 系统标准时间
		Time time = new Time();
		time.setToNow();

		// 今日日期
		int tyear = time.year;
		int tmonth = time.month + 1;
		int tdate = time.monthDay;

		SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("year", tyear);
		editor.putInt("month", tmonth);
		editor.putInt("date", tdate);
		editor.commit();
	}
}
