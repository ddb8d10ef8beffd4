/*
 * Encodes bytes to standard Base64 text and decodes it back, using a 64-character table that the
 * static block builds once. encode walks the input three bytes at a time and pads a short final
 * group with '='. decode reads four characters at a time, maps each through charIndex and stops at
 * the first '=' in the third or fourth place. Decoding rejects text whose length is not a multiple
 * of four and any character outside the table or '='.
 */
package com.lanretro.enterprise.mobile.security.util;

import java.io.ByteArrayOutputStream;

public final class Base64 {
    private static char[] alphabet;

    static {
        // Indices 0–25 get 'A'..'Z', 26–51 get 'a'..'z' and 52–61 get '0'..'9'; after the loops n3
        // is 62, so '+' lands at 62 and '/' at 63.
        Base64.alphabet = new char[64];
        int i = 65;
        int n = 0;
        while (i <= 90) {
            Base64.alphabet[n] = (char)i;
            ++i;
            ++n;
        }
        int n2;
        for (i = 97, n2 = n; i <= 122; ++i, ++n2) {
            Base64.alphabet[n2] = (char)i;
        }
        int n3;
        for (i = 48, n3 = n2; i <= 57; ++i, ++n3) {
            Base64.alphabet[n3] = (char)i;
        }
        Base64.alphabet[n3] = '+';
        Base64.alphabet[n3 + 1] = '/';
    }

    // Returns -1 for the padding character
    private static byte charIndex(final char c) throws Base64DecodingException {
        if (c == '=') {
            return -1;
        }
        // The lookup is a linear search, so each decoded character costs up to 64 comparisons.
        for (int i = 0; i < 64; ++i) {
            if (Base64.alphabet[i] == c) {
                return (byte)i;
            }
        }
        throw new Base64DecodingException();
    }

    public static String encode(final byte[] array) {
        final int length = array.length;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i += 3) {
            final int first = array[i] & 0xFF;
            sb.append(Base64.alphabet[first >> 2]);
            // With one byte left, its low two bits become a 6-bit index. For example, 0x4D gives
            // 19 ('T') and then 16 ('Q'), and the output is "TQ==".
            if (i + 1 >= length) {
                sb.append(Base64.alphabet[(first & 0x3) << 4]);
                sb.append("==");
                break;
            }
            final int index1 = (first & 0x3) << 4 | ((array[i + 1] & 0xFF) & 0xF0) >> 4;
            sb.append(Base64.alphabet[index1]);
            if (i + 2 >= length) {
                // The low four bits of the second byte shifted left two is at most 60, so the byte
                // cast keeps a valid index.
                final byte index = (byte) (((array[i + 1] & 0xFF) & 0xF) << 2);
                sb.append(Base64.alphabet[index]);
                sb.append("=");
                break;
            }
            final int index2 = ((array[i + 1] & 0xFF) & 0xF) << 2 | ((array[i + 2] & 0xFF) & 0xC0) >> 6;
            sb.append(Base64.alphabet[index2]);
            final int index3 = (array[i + 2] & 0xFF) & 0x3F;
            sb.append(Base64.alphabet[index3]);
        }
        return sb.toString();
    }

    public static byte[] decode(final String s) throws Base64DecodingException {
        // An empty string passes this check and decodes to an empty array.
        if (s.length() % 4 != 0) {
            throw new Base64DecodingException();
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i += 4) {
            final char char1 = s.charAt(i);
            final char char2 = s.charAt(i + 1);
            final char char3 = s.charAt(i + 2);
            final char char4 = s.charAt(i + 3);
            final byte index1 = charIndex(char1);
            final byte index2 = charIndex(char2);
            final byte index3 = charIndex(char3);
            // The first byte joins all six bits of index1 with the top two bits of index2.
            byteArrayOutputStream.write((byte)(index1 << 2 | (index2 & 0x30) >> 4));
            // A '=' in third place means the group carried a single byte, so decoding ends here.
            if (char3 == '=') {
                break;
            }
            // The byte cast drops the upper bits of index2, which already went into the
            // previous byte.
            byteArrayOutputStream.write((byte)((byte)(index2 << 4) | (index3 & 0x3C) >> 2));
            if (char4 == '=') {
                break;
            }
            // char4 is looked up only here, after it is known not to be '='.
            byteArrayOutputStream.write((byte)((byte)((index3 & 0x3) << 6) | charIndex(char4)));
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static class Base64DecodingException extends Exception { }
}
