/*
 * Request helpers: a 32-character nonce that SecureRandom picks from 62 letters and digits, and an
 * MD5 digest as lowercase hex, or null if digesting fails.
 */
package net.fenvofen.clothing.wxapi;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class MD5 {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    //32位随机字符串，用作支付请求的 nonceStr
    public static String getRandomString() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    //MD5，小写十六进制
    public static String getMessageDigest(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // Masking with 0xFF makes each signed byte 0 to 255, so %02x gives exactly two digits:
            // byte -1 becomes ff and 10 becomes 0a.
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
