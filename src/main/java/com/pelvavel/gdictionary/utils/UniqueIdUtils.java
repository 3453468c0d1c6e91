/*
 * Two identifier sources: a name-based UUID hashed from device build fields, which is stable per
 * device, and a fresh random UUID on each call.
 */
package com.pelvavel.gdictionary.utils;

import android.os.Build;

import java.util.UUID;

public class UniqueIdUtils {

	/**
	 * 由 Build 字段生成的设备标识，同一设备每次相同，无需任何权限
	 */
	public static String getUniquePseudoID() {
		String dev = Build.BOARD + Build.BRAND + Build.DEVICE + Build.DISPLAY + Build.HOST
				+ Build.ID + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.TAGS
				+ Build.TYPE + Build.USER;
		// nameUUIDFromBytes yields a version-3 (MD5-based) UUID; getBytes uses the platform
		// default charset.
		return UUID.nameUUIDFromBytes(dev.getBytes()).toString();
	}

	public static String getUID() {
		return UUID.randomUUID().toString();
	}
}
