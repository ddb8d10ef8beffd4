package com.lanretro.enterprise.mobile.security.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanretro.enterprise.mobile.security.common.DeviceIdCipher;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Both the preference file name and the entry key are stored only as hashDeviceId results. Each
 * value is stored as a string encrypted with the unhashed key, so a read must pass the same file
 * name and key as the matching write.
 */
public final class PreferenceUtils {

	/**
	 * Here name selects the file and name2 the key. A missing entry returns n. Throws
	 * NumberFormatException if the stored text is not an integer.
	 */
	public static int getInt(final Context context, final String name, final String name2, final int n) {
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, name2);
        final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final String value = String.valueOf(n);
        String s = context.getSharedPreferences(hashDeviceId2, 0).getString(hashDeviceId, value);
        // A stored string equal to the default's text is taken as the default itself and is not
        // decrypted.
        if (!s.equals(value)) {
            s = DeviceIdCipher.getInstance().decrypt(context, name2, s);
        }
        return Integer.parseInt(s);
    }

    /**
     * Here s is the file and name the key. Only String, Boolean, Integer, Long and Float defaults
     * are converted. For any other type, o comes back even when an entry exists. Any failure,
     * including a null default, is logged and returns o.
     */
    public static Object getValue(final Context context, final String s, final String name, final Object o) {
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, s);
        final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final SharedPreferences sharedPreferences = context.getSharedPreferences(hashDeviceId, 0);
        try {
            String s2 = sharedPreferences.getString(hashDeviceId2, o.toString());
            if (!s2.equals(o.toString())) {
                s2 = DeviceIdCipher.getInstance().decrypt(context, name, s2);
            }
            Object o2;
            if (o instanceof String) {
                o2 = s2;
            }
            else {
                if (o instanceof Boolean) {
                    return Boolean.valueOf(s2);
                }
                else {
                    if (o instanceof Integer) {
                        return Integer.valueOf(s2);
                    }
                    else {
                        if (o instanceof Long) {
                            return Long.valueOf(s2);
                        }
                        o2 = o;
                        if (o instanceof Float) {
                            return Float.valueOf(s2);
                        }
                    }
                }
            }
            return o2;
        }
        catch (Exception ex) {
            PolicyLog.logDebug("Failed to convert the type.");
            return o;
        }
    }

    public static String getString(final Context context, final String name, final String name2, final String s) {
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, name2);
        final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        String s2 = context.getSharedPreferences(hashDeviceId2, 0).getString(hashDeviceId, s);
        if (!s2.equals(s)) {
            s2 = DeviceIdCipher.getInstance().decrypt(context, name2, s2);
        }
        return s2;
    }

    /** Clear the SharePreferences */
    public static void clearPreferences(final Context context) {
        // Deletes every file under the app's shared_prefs directory, including preferences not
        // written by this class.
        final String s = Environment.getDataDirectory().getPath() + "/data/" + context.getPackageName() + "/shared_prefs/";
        final File file = new File(s);
        if (file.exists()) {
            final File[] listFiles = file.listFiles();
            for (int i = 0; i < listFiles.length; ++i) {
                if (!listFiles[i].delete()) {
                    PolicyLog.logDebug("Failed to delete sharepreference files");
                }
            }
        }
    }

    /**
     * All entries go to one file in one commit. Each value is stored via toString and encrypted
     * with its own key name; a null value throws.
     */
    public static void putAll(final Context context, final String s, final Map map) {
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, s);
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashDeviceId, 0).edit();
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            final String key = (String) entry.getKey();
            final String encrypt = DeviceIdCipher.getInstance().encrypt(context, key, entry.getValue().toString());
            final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, key);
            edit.putString(hashDeviceId2, encrypt);
        }
        // commit writes to disk before returning.
        edit.commit();
    }

    public static boolean getBoolean(final Context context, final String name, final String name2, final boolean b) {
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, name2);
        final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final String value = String.valueOf(b);
        String s = context.getSharedPreferences(hashDeviceId2, 0).getString(hashDeviceId, value);
        if (!s.equals(value)) {
            s = DeviceIdCipher.getInstance().decrypt(context, name2, s);
        }
        return Boolean.parseBoolean(s);
    }

    /**
     * Here name is the file and key the entry. The value is stored as o.toString(), so getValue
     * needs a default of the same type to read it back typed.
     */
    public static void putValue(final Context context, final String name, final String key, final Object o) {
        final String encrypt = DeviceIdCipher.getInstance().encrypt(context, key, o.toString());
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashDeviceId2, 0).edit();
        edit.putString(hashDeviceId, encrypt);
        edit.commit();
    }

    public static void putString(final Context context, final String name, final String key, final String s) {
        final String encrypt = DeviceIdCipher.getInstance().encrypt(context, key, s.toString());
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashDeviceId2, 0).edit();
        edit.putString(hashDeviceId, encrypt);
        edit.commit();
    }

    public static void putBoolean(final Context context, final String name, final String key, final boolean b) {
        final String encrypt = DeviceIdCipher.getInstance().encrypt(context, key, String.valueOf(b));
        final String hashDeviceId = DeviceIdCipher.getInstance().hashDeviceId(context, key);
        final String hashDeviceId2 = DeviceIdCipher.getInstance().hashDeviceId(context, name);
        final SharedPreferences.Editor edit = context.getSharedPreferences(hashDeviceId2, 0).edit();
        edit.putString(hashDeviceId, encrypt);
        edit.commit();
    }
}
