/*
 * Stores and reads values in SharedPreferences files. Both the file name and the entry key are
 * hashed through DeviceIdCipher, and each value is saved as encrypted text, with the plain key
 * passed to encrypt and decrypt. Every put turns the value into a string, encrypts it and commits
 * synchronously. Every get reads the string with the default's text as fallback, decrypts only
 * when the result differs from that text, then parses it. clearPreferences deletes every file in
 * the app's shared_prefs directory.
 */
package com.lanretro.enterprise.mobile.security.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanretro.enterprise.mobile.security.common.DeviceIdCipher;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.File;
import java.util.Map;
import java.util.Set;

public final class PreferenceUtils {

	/**
	 * Here name selects the file and key the entry. A missing entry returns defaultValue. Throws
	 * NumberFormatException if the stored text is not an integer.
	 */
	public static int getInt(final Context context, final String name, final String key, final int defaultValue) {
        final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final String defaultText = String.valueOf(defaultValue);
        String text = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE).getString(hashedKey, defaultText);
        // Stored text equal to the default's text is treated as a missing entry and is not
        // decrypted.
        if (!text.equals(defaultText)) {
            text = DeviceIdCipher.getInstance().decrypt(context, key, text);
        }
        // With no entry and defaultValue 5, text stays "5" and 5 is returned.
        return Integer.parseInt(text);
    }

    /**
     * Here name is the file and key the entry. Only String, Boolean, Integer, Long and Float
     * defaults are converted. For any other type, defaultValue comes back even when an entry
     * exists. Any failure, including a null default, is logged and returns defaultValue.
     */
    public static Object getValue(final Context context, final String name, final String key, final Object defaultValue) {
        // Hashing and opening the file happen before the try, so failures here reach the caller
        // instead of returning defaultValue.
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final SharedPreferences sharedPreferences = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE);
        try {
            // The default's text serves both as fallback and as the missing-entry marker. A null
            // defaultValue throws here and is caught below.
            String text = sharedPreferences.getString(hashedKey, defaultValue.toString());
            if (!text.equals(defaultValue.toString())) {
                text = DeviceIdCipher.getInstance().decrypt(context, key, text);
            }
            Object result;
            if (defaultValue instanceof String) {
                result = text;
            }
            else {
                if (defaultValue instanceof Boolean) {
                    // Boolean.valueOf gives true only for "true" ignoring case; any other text
                    // gives false.
                    return Boolean.valueOf(text);
                }
                else {
                    if (defaultValue instanceof Integer) {
                        return Integer.valueOf(text);
                    }
                    else {
                        if (defaultValue instanceof Long) {
                            return Long.valueOf(text);
                        }
                        // Any type other than Float falls through to return defaultValue
                        // unchanged, whatever is stored.
                        result = defaultValue;
                        if (defaultValue instanceof Float) {
                            return Float.valueOf(text);
                        }
                    }
                }
            }
            return result;
        }
        catch (Exception ex) {
            // Parse failures and decrypt exceptions both end here.
            PolicyLog.logDebug("Failed to convert the type.");
            return defaultValue;
        }
    }

    public static String getString(final Context context, final String name, final String key, final String defaultValue) {
        final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        // A null defaultValue with no stored entry leaves text null, and the equals call then
        // throws NullPointerException.
        String text = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE).getString(hashedKey, defaultValue);
        if (!text.equals(defaultValue)) {
            text = DeviceIdCipher.getInstance().decrypt(context, key, text);
        }
        return text;
    }

    /** Clear the SharePreferences */
    public static void clearPreferences(final Context context) {
        // The path is the data directory plus /data/<package>/shared_prefs/. Every file there is
        // removed, including files not written by this class.
        final String path = Environment.getDataDirectory().getPath() + "/data/" + context.getPackageName() + "/shared_prefs/";
        final File directory = new File(path);
        if (directory.exists()) {
            final File[] files = directory.listFiles();
            for (int i = 0; i < files.length; ++i) {
                // A failed delete is logged and the loop goes on to the next file.
                if (!files[i].delete()) {
                    PolicyLog.logDebug("Failed to delete sharepreference files");
                }
            }
        }
    }

    public static void putAll(final Context context, final String name, final Map map) {
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        // One editor collects all entries, so they are written together by the single commit at
        // the end.
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE).edit();
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Keys must be Strings, or the cast throws ClassCastException. A null value throws
            // before commit, so nothing from the map is written.
            final String key = (String) entry.getKey();
            // Each value is encrypted with its own plain key, matching how the getters decrypt it.
            final String encrypted = DeviceIdCipher.getInstance().encrypt(context, key, entry.getValue().toString());
            final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
            edit.putString(hashedKey, encrypted);
        }
        edit.commit();
    }

    public static boolean getBoolean(final Context context, final String name, final String key, final boolean defaultValue) {
        final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final String defaultText = String.valueOf(defaultValue);
        String text = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE).getString(hashedKey, defaultText);
        if (!text.equals(defaultText)) {
            text = DeviceIdCipher.getInstance().decrypt(context, key, text);
        }
        // parseBoolean gives true only for "true" ignoring case, so unreadable text reads as
        // false.
        return Boolean.parseBoolean(text);
    }

    /**
     * Here name is the file and key the entry. The value is stored as value.toString(), so getValue
     * needs a default of the same type to read it back typed.
     */
    public static void putValue(final Context context, final String name, final String key, final Object value) {
        // A null value throws here, before anything is written.
        final String encrypted = DeviceIdCipher.getInstance().encrypt(context, key, value.toString());
        final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE).edit();
        edit.putString(hashedKey, encrypted);
        // commit writes synchronously and returns a success flag, which is ignored.
        edit.commit();
    }

    public static void putString(final Context context, final String name, final String key, final String value) {
        final String encrypted = DeviceIdCipher.getInstance().encrypt(context, key, value.toString());
        final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE).edit();
        edit.putString(hashedKey, encrypted);
        edit.commit();
    }

    public static void putBoolean(final Context context, final String name, final String key, final boolean value) {
        // The value is stored as "true" or "false", which getBoolean, or getValue with a Boolean
        // default, parses back.
        final String encrypted = DeviceIdCipher.getInstance().encrypt(context, key, String.valueOf(value));
        final String hashedKey = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashedName = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashedName, Context.MODE_PRIVATE).edit();
        edit.putString(hashedKey, encrypted);
        edit.commit();
    }
}
