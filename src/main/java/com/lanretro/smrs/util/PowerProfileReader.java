/*
 * Reads the device's power figures from the hidden platform PowerProfile class through reflection.
 * The static block resolves the class, its first public constructor and its lookup methods once
 * per class load. Each instance then builds its own profile object from a Context. Every getter
 * falls back to 0.0 or 0 when the profile could not be built or a reflective call throws, so
 * callers get a zero rather than an exception.
 */
package com.lanretro.smrs.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Helper class to read power specification of device.
 *
 */
public final class PowerProfileReader {

    private static Class POWER_PROFILE_CLASS = null;

    private static Constructor powerProfileConstructor = null;

    private static Method getAveragePowerMethod = null;

    private static Method getAveragePowerWithIndexMethod = null;

    private static Method getNumSpeedStepsMethod = null;

    static {
        try {
            POWER_PROFILE_CLASS = Class.forName("com.android.internal.os.PowerProfile");
            // Takes the first public constructor and later passes it only a Context; if that
            // constructor needs other arguments, newInstance throws and the instance keeps a null
            // profile.
            powerProfileConstructor = POWER_PROFILE_CLASS.getConstructors()[0];
            getAveragePowerMethod = POWER_PROFILE_CLASS.getMethod("getAveragePower", String.class);
            getAveragePowerWithIndexMethod =
                POWER_PROFILE_CLASS.getMethod("getAveragePower", String.class, int.class);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                getNumSpeedStepsMethod = POWER_PROFILE_CLASS.getMethod("getNumSpeedSteps");
            }
        } catch (Throwable t) {
            // A failure here leaves every field not yet assigned at null; a getter then calling
            // invoke on a null method throws, and its own catch turns that into a zero result.
            Log.e("PowerProfile", "Load internal class PowerProfile fail", t);
        }
    }

    private Object profile = null;

    public PowerProfileReader(Context context) {
        if (powerProfileConstructor == null) {
            profile = null;
        } else {
            try {
                profile = powerProfileConstructor.newInstance(context);
            } catch (Throwable t) {
                profile = null;
                Log.e("PowerProfile", "create instance for class PowerProfile fail", t);
            }
        }
    }

    /**
     * Get power consumption for the specification in item.
     */
    public final double getAveragePower(String item) {
        if (profile == null) {
            return 0.0;
        } else {
            try {
                // The reflective result is a boxed Double; unboxing it on return throws if it is
                // null, and the catch then yields 0.0.
                Double rv = (Double) getAveragePowerMethod.invoke(profile, item);
                return rv;
            } catch (Throwable t) {
                Log.e("PowerProfile", "getAveragePower(" + item + ") fail", t);
                return 0.0;
            }
        }
    }

    /**
     * Get power consumption for the specification in item at the given level.
     */
    public final double getAveragePowerWithIndex(String item, int index) {

        if (profile == null) {
            return 0.0;
        } else {
            try {
                // At SDK 4 or below, item and index are ignored and the "cpu.normal" value is
                // returned instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
                    Double rv2 = (Double) getAveragePowerMethod.invoke(profile, "cpu.normal");
                    return rv2;
                } else {
                    Double rv = (Double) getAveragePowerWithIndexMethod.invoke(profile, item, index);
                    return rv;
                }
            } catch (Throwable t) {
                Log.e("PowerProfile", "getAveragePower(" + item + String.valueOf(index) + ") fail", t);
                return 0.0;
            }
        }
    }

    /**
     * Get total number of speed steps for CPU.
     */
    public final int getNumSpeedSteps() {
        if (profile == null) {
            return 0;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
            // Before speed steps can be looked up (DONUT or older), the CPU is reported as having
            // one step, which matches the single cpu.normal value that getAveragePowerWithIndex
            // returns there.
            return 1;
        } else {
            try {
                Integer rv = (Integer) getNumSpeedStepsMethod.invoke(profile);
                return rv;
            } catch (Throwable t) {
                Log.e("PowerProfile", "getNumSpeedsteps() fail", t);
                return 0;
            }
        }

    }
}
