/*
 * Reads and writes whole UTF-8 text files by name in the app's private file area.
 */
package com.pelvavel.gdictionary.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 读写应用私有目录下的文本文件
 */
public class FileUtil {

	/**
	 * 文件不存在或读取失败时返回 ""
	 */
	public static String readFile(Context context, String name) {
		try {
			FileInputStream in = context.openFileInput(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Reads in 4 KB chunks until the end of the stream, so files of any size come back
			// whole.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static void writeFile(Context context, String name, String text) {
		try {
			// MODE_PRIVATE replaces the file's contents. Failures are only logged, so the caller
			// is never told.
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
