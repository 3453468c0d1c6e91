package com.pelvavel.gdictionary.activities.quicksearch.utils;

/**
 * Ignores its argument: the result is the same for every input, null included.
 */
public class PinYinUtil {
	public static String getPinyin(String chinese) {
		return "";
	}
}
