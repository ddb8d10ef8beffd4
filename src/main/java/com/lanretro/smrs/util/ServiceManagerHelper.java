/*
 * Looks up a named system service binder by calling the hidden ServiceManager.getService through
 * reflection.
 */
package com.lanretro.smrs.util;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Access to android.os.ServiceManager objects.
 * Note: Only call this class on Android SDK platform.
 *
 */
public final class ServiceManagerHelper {

    /**
     * See android.os.ServiceManager.getService
     */
    public static IBinder getServiceBinder(String ifcname) {
        try {
            Method getServiceMethod = ReflectionUtil.findMethod(
                  Class.forName("android.os.ServiceManager"), "getService", String.class);
            if (getServiceMethod == null) {
                Log.e("ServiceManager", "service not found:" + ifcname);
                return null;
            }
            Object serviceBinder = getServiceMethod.invoke(null, ifcname);
            // A missing class, a throwing invoke or a result that is not an IBinder all end in the
            // catch below, so the caller sees null on every failure, as it does when getService
            // itself returns null.
            return (IBinder)serviceBinder;
        } catch (Throwable t) {
            Log.e("ServiceManager", "getService fail:" + ifcname, t);
            return null;
        }
    }
}
