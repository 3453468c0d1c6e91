/*
 * Static helpers for the app's data directory on external storage, which is created on demand, and
 * for two timestamp string formats.
 */
package com.pelvavel.gdictionary.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SysUtils {

	/**
	 * 外部存储上的应用数据目录，不存在时创建
	 */
	public static String getDataRoot() {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gdictionary";
		File f = new File(root);
		if (!f.exists()) {
			f.mkdirs();
		}
		return root;
	}

	/**
	 * 2016-05-01T08:30:00 -> 2016-05-01 08:30:00
	 */
	public static String toDateTimeWithNoT(String time) {
		// A null time gives an empty string, not null.
		if (time == null) {
			return "";
		}
		return time.replace("T", " ");
	}

	/**
	 * 当前时间，精确到毫秒。结果不经编码放进查询串，所以不能含空格
	 */
	public static String getExactDateTime() {
		// The underscore and US locale keep the output free of spaces and in ASCII digits, e.g.
		// 2016-05-01_08:30:00.123.
		return new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US).format(new Date());
	}
}
