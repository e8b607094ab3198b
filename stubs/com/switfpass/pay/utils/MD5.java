/*
 * Stand-in for MD5 of the SwiftPass payment SDK (com.switfpass.pay.utils, not served here): the
 * MD5 hex digests com.obnoren.e.h5pay.H5PayImpl makes its nonce and order signature with.
 */
package com.switfpass.pay.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /** Lower-case hex MD5 of the bytes. */
    public static String getMessageDigest(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of the text. */
    public static String md5s(String text) {
        return getMessageDigest(text.getBytes(Charset.forName("UTF-8")));
    }
}
