/*
 * Thin reflection helpers that hand back a fallback instead of throwing.
 */
package com.lanretro.smrs.util;

import java.lang.reflect.Method;

/**
 * Reflection utilities.
 *
 */
public final class ReflectionUtil {

    public static Object getFirstStaticField(Class clazz, Object instance, String[] fields, Object defaultValue) {
        for (String sField : fields) {
            try {
                // Names are tried in array order and the value of the first public static field
                // that can be read wins; an empty array or no match returns defaultValue.
                return clazz.getField(sField).get(null);
            } catch (Throwable t) {
                // field not available, try the next name
            }
        }
        return defaultValue;
    }

    public static Method findMethod(Class clazz, String name, Class... params) {
        try {
            return clazz.getMethod(name, params);
        } catch (Throwable t) {
            return null;
        }
    }
}
