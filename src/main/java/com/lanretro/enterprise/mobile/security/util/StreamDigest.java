/*
 * Hashes all of an input stream with MD5 or SHA-256 and returns the digest as lowercase hex: 32
 * characters for MD5, 64 for SHA-256. An unavailable algorithm or a read failure returns null. The
 * stream is read to its end but not closed.
 */
package com.lanretro.enterprise.mobile.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StreamDigest {
    public static String md5(final InputStream inputStream) {
        return digestHex(inputStream, "MD5");
    }

    private static String digestHex(final InputStream inputStream, final String algorithm) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            final byte[] buffer = new byte[1024];
            while (true) {
                final int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                // Only the bytes actually read are fed to the digest, so a short last read adds no
                // stale buffer data.
                messageDigest.update(buffer, 0, read);
            }
            final byte[] digest = messageDigest.digest();
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; ++i) {
                // Each byte becomes two hex digits, high half first. For example, 0x0A gives "0a",
                // keeping the leading zero.
                sb.append(Integer.toHexString((digest[i] & 0xF0) >>> 4));
                sb.append(Integer.toHexString(digest[i] & 0xF));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException | IOException ex) {
            return null;
        }
    }

    public static String sha256(final InputStream inputStream) {
        return digestHex(inputStream, "SHA-256");
    }
}
