package com.lanretro.smrs.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Access to android.os.SystemProperties class objects through reflection.
 * Note: Only call this on Android SDK platform!
 *
 */
public final class SystemPropertiesHelper {

    /**
     * See android.os.SystemProperties.get(java.lang.String, java.lang.String)
     */
    public static String getSystemProperty(String key, String defaultValue) {
        // The lookup is repeated on every call. A missing class or method, or any invocation
        // failure, is logged and yields defaultValue.
        try {
            Method method = ReflectionUtil.findMethod(Class.forName("android.os.SystemProperties"),
                "get", String.class, String.class);
            if (method == null) {
                Log.e("SystemProperties", "get not found.");
                return defaultValue;
            }
            Object ret = method.invoke(null, key, defaultValue);
            return (String) ret;
        } catch (Throwable t) {
            Log.e("SystemProperties", "get fail", t);
            return defaultValue;
        }
    }
}
