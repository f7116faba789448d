/*
 * Static helper that computes MD5 digests as hex text.
 */
package net.zalsalio.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {
    private MD5() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, e.g. "1234" gives 81dc9bdb52d04dc20036dbd8313ed055.
     */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")))) {
                // %02x pads each byte to two digits and prints a Byte as unsigned, so 10 gives 0a
                // and -1 gives ff; the 16 digest bytes make 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
