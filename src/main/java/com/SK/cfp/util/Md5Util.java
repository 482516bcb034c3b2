/*
 * Computes the lowercase hex MD5 of a string's bytes in the platform default charset.
 */
package com.SK.cfp.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * Null input gives an empty string, and a missing MD5 algorithm gives null; otherwise the
     * result is 32 hex digits. Each byte yields two digits, so -85 (0xAB) gives a then b, because
     * masking with 0xf drops the sign bits.
     */
    public static String md5Hex(String source) {
        if (source == null) {
            return "";
        }
        String result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(source.getBytes());
            StringBuffer buffer = new StringBuffer();
            for (byte item : md5.digest()) {
                buffer.append(Integer.toHexString((item >> 4) & 0xf));
                buffer.append(Integer.toHexString(item & 0xf));
            }
            result = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
