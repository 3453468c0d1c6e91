/*
 * Converts bytes to uppercase hex, and turns hex ciphertext back into text by DES decryption with
 * a fixed key.
 */
package com.pelvavel.gdictionary.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 离线词典文件加密字段的解密：DES/ECB/PKCS5Padding，密钥为 "GeoDict8" 的 8 个 ASCII 字节
 */
public class CyptoUtils {

	private static final byte[] KEY = { 'G', 'e', 'o', 'D', 'i', 'c', 't', '8' };
	private static final String HEX = "0123456789ABCDEF";

	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Example: the bytes 10 and -1 become 0A and FF.
			sb.append(String.format("%02X", b[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 十六进制密文解密为 UTF-8 文本；不是十六进制或解密失败时返回 null
	 */
	public static String decode(String hex) {
		// An odd length cannot form whole bytes, so it fails early, like any other bad input.
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = HEX.indexOf(Character.toUpperCase(hex.charAt(2 * i)));
			int lo = HEX.indexOf(Character.toUpperCase(hex.charAt(2 * i + 1)));
			if (hi < 0 || lo < 0) {
				return null;
			}
			// Example: the characters 4 and f give 4 << 4 | 15 = 79. Lowercase input works because
			// each character is uppercased before the lookup.
			data[i] = (byte) ((hi << 4) | lo);
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
