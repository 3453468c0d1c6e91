/*
 * Turns a string into its MD5 digest as hex text in one static call.
 */
package cn.edu.dalneto.api.web;

import java.security.MessageDigest;

public class Md5Utils {

    /**
     * 32 位小写十六进制的 MD5（按 UTF-8 取字节）
     */
    public static String getMd5Str(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff prints byte -1 as ff rather than a sign-extended int, and %02x
                // pads 10 to 0a, so each byte gives two characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
