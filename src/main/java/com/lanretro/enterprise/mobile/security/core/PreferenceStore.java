package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * A simple utility class which can be used to store string and integer
 * preferences in a storage area specified in the constructor. This class serves
 * as a base class for other preference classes.
 */
public class PreferenceStore implements ConfigSection {
    /**
     * Every subclass records its serial number under this same key in its own store. The
     * applyConfig overrides compare it with CommonUtils.getSerialNumber() to skip configuration
     * that was already applied.
     */
    private static String serialNumberKey = "SerialNumber";
    Context context;
    String prefsName;

    /**
     * Constructor
     * 
     * @param context The context used to determine where the preferences should
     *            be stored
     * @param prefsName The name of the preferences store to use
     */
    public PreferenceStore(Context context, String prefsName) {
        this.prefsName = prefsName;
        this.context = context;
    }

    /**
     * getInt
     * 
     * @param key - The integer value associated with this key will be returned
     * @param defaultValue - This will be returned if the integer value
     *            associated with the key cannot be found
     * @return the integer value associated with the key
     */
    public final int getInt(String key, int defaultValue) {
        // A value of another type under the key, such as a Long where an int is asked for, yields
        // defaultValue rather than a cast error. The same holds for getLong, getString and
        // getBoolean.
        Object value = getValue(key, defaultValue);

        if (value instanceof Integer) {
            return (Integer) value;
        }

        return defaultValue;
    }

    /**
     * getLong
     * 
     * @param key - The long value associated with this key will be returned
     * @param defaultValue - This will be returned if the long value associated
     *            with the key cannot be found
     * @return the long value associated with the key
     */
    public final long getLong(String key, long defaultValue) {
        Object value = getValue(key, defaultValue);

        if (value instanceof Long) {
            return (Long) value;
        }

        return defaultValue;
    }

    /**
     * getValue
     * 
     * @param key - The value associated with this key will be returned
     * @param defaultValue - This will be returned if the value associated with
     *            the key cannot be found
     * @return the value associated with the key
     */
    public final Object getValue(String key, Object defaultValue) {
        return PreferenceUtils.getValue(context, prefsName, key, defaultValue);
    }

    /**
     * getSerialNumber
     * 
     * @return the serial number associated with this preferences store.
     */
    public final String getSerialNumber() {
        // The value is cast without a type check, so a non-String stored under the key throws
        // ClassCastException. An empty string means no serial number has been recorded.
        return (String) PreferenceUtils.getValue(context, prefsName,
                serialNumberKey, "");
    }

    /**
     * getString
     * 
     * @param key - The string value associated with this key will be returned
     * @param defaultValue - This will be returned if the string value
     *            associated with the key cannot be found
     * @return the string value associated with the key
     */
    public final String getString(String key, String defaultValue) {
        Object value = getValue(key, defaultValue);

        if (value instanceof String) {
            return (String) value;
        }

        return defaultValue;
    }

    /**
     * setSerialNumber
     * 
     * @param serialNo - The new serial number to set
     */
    public final void setSerialNumber(String serialNo) {
        // Written only while enrolled. Otherwise the call does nothing and the old serial number
        // stays.
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            setValue(serialNumberKey, serialNo);
        }
    }

    /**
     * getBoolean
     * 
     * @param key - The boolean value associated with this key will be returned
     * @param defaultValue - This will be returned if the boolean value
     *            associated with the key cannot be found
     * @return the boolean value associated with the key
     */
    public final boolean getBoolean(String key, boolean defaultValue) {
        Object value = getValue(key, defaultValue);

        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return defaultValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanretro.enterprise.mobile.security.core.ConfigSection#
     * applyConfig()
     */
    @Override
    public void applyConfig() {
        /* Unimplemented in PreferenceStore */
    }

    /**
     * setValue
     * <p>
     * The value is only stored while the device is enrolled.
     * 
     * @param key - The value associated with this key will be set to value
     * @param value - The value that is to be stored
     */
    public final void setValue(String key, Object value) {
        // Writes are dropped silently while not enrolled. Values that must be stored in either
        // state call PreferenceUtils.putValue directly instead.
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            PreferenceUtils.putValue(context, prefsName, key, value);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanretro.enterprise.mobile.security.core.ConfigSection#resetDefaults
     * ()
     */
    @Override
    public void resetDefaults() {
        // Clearing the serial number makes the next applyConfig of a subclass see a mismatch and
        // reapply its configuration.
        setSerialNumber(""); // Always keep this
    }
}
