package com.lanretro.apk;

import java.util.Comparator;

/**
 * Used by ApkDigest to sort and deduplicate digest byte arrays.
 */
final class ByteArrayComparator implements Comparator
{

    // Lexicographic comparison of signed bytes; a shorter prefix sorts first
    @Override
    public final int compare(Object o1, Object o2)
    {
        byte[] first = (byte[])o1;
        byte[] second = (byte[])o2;

        for(int i = 0; i < first.length && i < second.length; ++i) {
            // Bytes are compared signed, so 0x80 (-128) sorts before 0x00.
            byte firstByte = first[i];
            byte secondByte = second[i];
            if(firstByte < secondByte) {
                return -1;
            }

            if(firstByte > secondByte) {
                return 1;
            }
        }

        // A common prefix is decided by length: {1} sorts before {1, 0}.
        if(first.length < second.length) {
            return -1;
        } else if(first.length > second.length) {
            return 1;
        } else {
            return 0;
        }
    }

}
