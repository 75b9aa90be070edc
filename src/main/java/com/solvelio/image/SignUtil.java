/*
 * Produces signatures as the uppercase hex MD5 of the input's MD5 hex concatenated with a fixed
 * salt.
 */
package com.solvelio.image;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtil {

    private static String signPwd = "YOUR_SIGN_SALT";

    // 加密规则=MD5(MD5(string)+signPwd)
    public static String sign(String string) {
        return md5(md5(string) + signPwd);
    }

    public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Bytes below 0x10 get a leading zero, so every byte yields two digits and the digest
            // is always 32 characters long.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString().toUpperCase();
    }
}
