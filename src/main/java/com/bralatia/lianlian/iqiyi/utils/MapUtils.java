/*
 * Static helpers for String maps: conditional puts and merges that return the target map for
 * chaining, a copy into a new HashMap, lookup with a fallback, a null-tolerant emptiness test, and
 * a parser for text in the "{a=1, b=2}" form that Map.toString produces.
 */
package com.bralatia.lianlian.iqiyi.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

	/**
	 * A null target gives null; a null or empty key or value leaves the map unchanged, so ("k",
	 * "") adds nothing.
	 */
	public static Map<String, String> putNoEmptyValue(Map<String, String> aimMap, String key, String value) {
		if (aimMap == null) {
			return null;
		}

		if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value))) {
			aimMap.put(key, value);
		}

		return aimMap;
	}

	/**
	 * Entries from addingMap overwrite the same keys already in aimMap.
	 */
	public static Map<String, String> putAddingMap(Map<String, String> aimMap, Map<String, String> addingMap) {
		if (aimMap == null) {
			return null;
		}

		if (addingMap == null || addingMap.isEmpty()) {
			return aimMap;
		}

		aimMap.putAll(addingMap);
		return aimMap;
	}

	/**
	 * A null or empty original gives an empty map, never null.
	 */
	public static Map<String, String> newMapWithMap(Map<String, String> originalMap) {

		Map<String, String> newMap = new HashMap<String, String>();
		newMap = putAddingMap(newMap, originalMap);
		return newMap;
	}

	public static String getValueFromMap(Map<String, String> aimMap, String key) {
		return getValueFromMap(aimMap, key, "");
	}

	public static String getValueFromMap(Map<String, String> aimMap, String key, String defaultValue) {
		if (aimMap == null || aimMap.isEmpty()) {
			return defaultValue;
		}
		// The fallback is used only for a null or empty map or an empty key; a key missing from a
		// non-empty map gives null, not the fallback.
		return TextUtils.isEmpty(key) ? defaultValue : aimMap.get(key);
	}

	public static boolean isEmpty(Map aimMap) {
		boolean flag = true;
		// A null map counts as empty.
		if (aimMap != null && aimMap.size() != 0) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Reads text shaped like "{a=1, b=2}", giving a→"1", b→"2"; every non-blank comma-separated
	 * part must contain "=". "{}" or blank text gives an empty map.
	 */
	public static Map stringToMap(String string) {
		// Only one leading and one trailing brace are removed.
		if (string.startsWith("{")) {
			string = string.substring(1, string.length());
		}
		if (string.endsWith("}")) {
			string = string.substring(0, string.length() - 1);
		}
		Map map = new HashMap();
		String[] array = string.split(",");
		for (String s : array) {
			if (s.trim().isEmpty()) {
				continue;
			}
			// A value holding '=' keeps only its text before the second '=': "a=b=c" maps a to
			// "b".
			String[] elements = s.split("=");
			String key = elements[0].trim();
			String value = elements[1].trim();
			map.put(key, value);
		}
		return map;
	}

}
