/*
 * Fetches a URL's body as text with a blocking HTTP GET, reading the whole response into memory
 * before decoding it.
 */
package com.pelvavel.gdictionary.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtils {

	/**
	 * GET 请求，返回 UTF-8 正文；失败或状态码不是 200 时返回 null
	 */
	public static String getWebText(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			// Any status other than 200, such as 204 or 404, returns null before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Any exception, e.g. a malformed URL or an I/O failure, is printed and becomes a null
			// result.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including both early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
