/*
 * md5 delegates to strToMd5By32, which hashes the text's UTF-8 bytes and hex-encodes each of the
 * sixteen digest bytes.
 */
package com.melmetra.sdd.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of UTF-8 text as lower-case hex.
 */
public class MD5Utils {

    public static String md5(String text) {
        return strToMd5By32(text);
    }

    /**
     * Always 32 hex digits, leading zeros kept.
     */
    public static String strToMd5By32(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a negative byte into 0..255 so that %02x writes two digits; byte
                // -1 becomes 255 and is written as ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only turns a checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
