/*
 * Signs text with an RSA private key given as Base64 text; one static method does all the work.
 */
package cn.edu.dalneto.api.web;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Enc {

    /**
     * SHA1withRSA 签名。key 为 PKCS#8 私钥的 Base64 文本（可含换行），返回不换行的 Base64。
     */
    public static String rsaSign(String content, String key, String charset) throws Exception {
        // Removing all whitespace first lets a key that was pasted with line breaks or indentation
        // decode as one block.
        byte[] keyBytes = Base64.decode(key.replaceAll("\\s", ""), Base64.DEFAULT);
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(content.getBytes(charset));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
