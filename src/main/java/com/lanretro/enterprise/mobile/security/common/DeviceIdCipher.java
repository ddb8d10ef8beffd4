/*
 * Keeps a 16-character key derived from the device id and uses it to XOR-encrypt strings into hex,
 * to decrypt them back, and to make a keyed hash of ids. The singleton is built lazily from the id
 * saved by CommonUtils.saveDeviceId, or from CommonUtils.getDeviceHash when none is saved;
 * saveDeviceId later calls setKey to replace the key. encrypt and decrypt both turn the seed into
 * a second key through xorWithKey, so decrypt recovers the text only with the same seed and the
 * same stored key used by encrypt.
 */
package com.lanretro.enterprise.mobile.security.common;

import android.content.Context;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class contains operations to handle device id and do encrypting and decrypting.
 *
 */
public final class DeviceIdCipher {

    /**
     * Created on the first getInstance call.
     */
    private static DeviceIdCipher instance = null;

    /**
     * UTF-8 bytes of the last KEY_LENGTH characters of the id; xorWithKey and hashDeviceId read
     * them.
     */
    private byte[] keyBytes = null;
    private static int KEY_LENGTH = 16;

    private DeviceIdCipher() {
        String id = CommonUtils.loadDeviceId();
        if (TextUtils.isEmpty(id)) {
            id = CommonUtils.getDeviceHash();
        }
        setKey(id);
    }

    public static DeviceIdCipher getInstance() {
        // Lazy creation; the constructor reads preferences through CommonUtils, so appContext must
        // already be set.
        if (instance == null) {
            instance = new DeviceIdCipher();
        }
        return instance;
    }

    /**
     * Convert a byte array to HEX string.
     *
     * @param byteArray to be converted.
     *
     * @return HEX string.
     */
    private static String toHex(byte[] byteArray) {
        if (null == byteArray) return null;

        // Two hex characters per byte; for example, bytes 0x1A and 0xFF give 1AFF, and null input
        // returns null.
        char[] chars = new char[byteArray.length * 2];
        for (int i = 0; i < byteArray.length; i++) {
            int b = byteArray[i];
            // The 0xf0 mask drops the sign-extended bits, so the high nibble stays between 0 and
            // 15.
            int highBit = (b & 0xf0) >> 4;
            int lowBit = (b & 0x0f);
            chars[2 * i] = CommonUtils.HEX_CHARS[highBit];
            chars[2 * i + 1] = CommonUtils.HEX_CHARS[lowBit];
        }

        return new String(chars);
    }

    /**
     * Encrypt a string with the key.
     *
     * @param plainText the text to encrypt.
     *
     * @return a encrypted string.
     */
    private String xorWithKey(final String plainText) {

        byte[] bytes;

        //Xor the Key with the plain text 
        try {
            bytes = plainText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            PolicyLog.logDebug(e.getMessage());
            return plainText;
        }

        int iLengthText = bytes.length;
        byte[] byteText;

        // The output length is the shorter of the text and the key, so at most 16 bytes and 32 hex
        // characters; for example, a 3-byte seed yields 6 hex characters.
        if (bytes.length > keyBytes.length) {
            byteText = new byte[keyBytes.length];
        } else {
            byteText = new byte[iLengthText];
        }

        for (int i = 0; i < byteText.length; i++) {
            byteText[i] = (byte) (keyBytes[i] ^ bytes[i]);
        }

        return toHex(byteText);
    }

    /**
     * Encrypt a string.
     * @param context
     *            application context.
     * @param source
     *            the string to encrypt.
     * @param seed
     *            the randomly seed to encrypt.
     * @return a encrypt string.
     */
    public final String encrypt(Context context, String seed, String source) {
        
        if (TextUtils.isEmpty(source.trim())) {
            return "";
        }
        
        byte[] byteText;
        try {
            // The working key is the hex string from xorWithKey, not raw bytes, so its ASCII bytes
            // are what get XORed.
            String key = xorWithKey(seed);
            int iLengthSource = source.getBytes("UTF-8").length;
            // source should have enough space
            int iLength = iLengthSource > key.length() ? iLengthSource : key.length(); 
            int i, j;
               
            byteText = new byte[iLength];
            // fill data with text
            byte[] sourcebytes = source.getBytes("UTF-8");
            for (i = 0; i < sourcebytes.length; i++) {
                byteText[i] = sourcebytes[i];
            }        
            // Xor with key
            for (j = 0; j < iLength; j++) {
                if (j < key.length()) {
                   byteText[j] = (byte)(byteText[j] ^ key.getBytes("UTF-8")[j]);
                }
            }        
        } catch (UnsupportedEncodingException e) {
            PolicyLog.logDebug(e.getMessage());
            return source;
        }     

        return toHex(byteText);        
    }

    /**
     * Set the key to encrypt/decrypt string.
     *
     * @param key the string whose last characters form the key
     */

    public final void setKey(String key) {
        try {
            // Keeps only the last KEY_LENGTH characters; for example, the 40-character device hash
            // contributes its final 16 hex digits.
            keyBytes = key.substring(key.length() - KEY_LENGTH).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            keyBytes = new byte[KEY_LENGTH];
            int clearDataBlock = 0;
            for (int i = 0; i < KEY_LENGTH; i++) {
                keyBytes[i] = (byte) (clearDataBlock & 0xFF);
            }
            PolicyLog.logDebug(e.getMessage());
        }
    }

    /**
     * Hash a Device ID string.
     *
     * @param context
     *            application context.
     * @param deviceIDString
     *            the string to be hashed.
     * @return a hashed string.
     */
    public final String hashDeviceId(Context context, String deviceIDString) {
        MessageDigest digestObj;
        try {
            digestObj = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            PolicyLog.logDebug(e1.getMessage());
            // Without MD5, the id is returned unhashed.
            return deviceIDString;
        }

        if (digestObj != null) {
            try {
                digestObj.update(deviceIDString.getBytes("US-ASCII"));
            } catch (Exception e) {
                PolicyLog.logDebug(e.getMessage());
            }
        }

        // MD5 digest of the device id
        byte[] hashCodeBytes = new byte[KEY_LENGTH];
        try {
            if (digestObj != null) {
                digestObj.digest(hashCodeBytes, 0, KEY_LENGTH);
            }
        } catch (Exception e) {
            PolicyLog.logDebug(e.getMessage());
        }

        // XOR with Key
        char[] hexChars = new char[KEY_LENGTH];
        // Each of the 16 digest bytes is XORed with a key byte but contributes only one hex digit:
        // the high nibble at even positions and the low nibble at odd ones. The result is
        // therefore 16 characters long.
        for (int i = 0, k = 0; i < KEY_LENGTH; i++) {
            int hash = (hashCodeBytes[i] & 0x000000FF);
            hash = keyBytes[i] ^ hash;
            if (i % 2 == 0)
                hexChars[k++] = CommonUtils.HEX_CHARS[hash >> 4];
            else
                hexChars[k++] = CommonUtils.HEX_CHARS[hash & 0x0F];
        }

        return new String(hexChars);
    }
    
    /**
     * Decrypt a string.
     * @param context
     *            application context.
     * @param source
     *            the string to decrypt.
     * @param seed
     *            the randomly seed to decrypt.
     * @return a decrypt string.
     */
    public final String decrypt(Context context, String seed, String source) {
        
        if (TextUtils.isEmpty(source.trim())) {
            return "";
        }
        
        byte[] byteText;
        byte[] pass1 = null;
        int j;
        
        int iLength = source.length();      
        // The source must be an even-length hex string; an odd length or any non-hex digit leaves
        // pass1 null, and the method returns an empty string.
        if ((iLength % 2) == 0) {
            pass1 = new byte[(iLength/2)];
            for (int i = 0; i < (iLength / 2); i++) {                                      
                if ((j = Character.digit(source.charAt(i*2), 16)) < 0) {
                    PolicyLog.logDebug("Failed to Byte Array");
                    pass1 = null;
                    break;
                }                
                // Each pair of digits fills one byte, high digit first; the new array starts
                // zeroed, so OR builds the value.
                pass1[i] |= (byte)(j << 4);                
                if ((j = Character.digit(source.charAt(i*2+1), 16)) < 0) {
                    PolicyLog.logDebug("Failed to Byte Array");
                    pass1 = null;
                    break;
                }
                pass1[i] |= (byte)j;                                
            }                   
        } else {
            PolicyLog.logDebug("Failed to Byte Array");
        }

        // get agent id        
        if (null == pass1) {
            return "";
        }
        
        try {
            // The seed gives the same hex key as in encrypt, and XOR is its own inverse, so the
            // first key.length() bytes return to plain text.
            String key = xorWithKey(seed);
            int iLengthSource = pass1.length;
            // source should have enough space
            int iLengthKey = iLengthSource > key.length() ? pass1.length : key.length();    
            
            byteText = pass1;
            
            // Xor with key
            for (j = 0; j < iLengthKey; j++) {
                if (j < key.length()) {
                   byteText[j] = (byte)(byteText[j] ^ key.getBytes("UTF-8")[j]);
                }
            }                              
            // trim removes the zero bytes that encrypt's padding turns back into, as well as
            // surrounding whitespace.
            return new String(byteText, "UTF-8").trim();
                        
        } catch (UnsupportedEncodingException e) {
            PolicyLog.logDebug(e.getMessage());
            return source;
        }                            
    }    

}
