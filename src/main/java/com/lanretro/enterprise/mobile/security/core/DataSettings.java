package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * DataSettings
 * 
 * DataSetting class, manages the config which control what data agent can report
 */
public class DataSettings extends PreferenceStore {
    private static String storeName = "DataSetting";
    /**
     * Each key names both the local preference and the key read from "CommSettings" in
     * applyConfig, so renaming one changes both.
     */
    private static String locationReportingKey = "locationReportingEnabled";
    private static String userEmailReportingKey = "userEmailReportingEnabled";
    private static String phoneNumberReportingKey = "phoneNumberReportingEnabled";
    private static String macAddressReportingKey = "macAddressReportingEnabled";
    private static String imeiReportingKey = "IMEIReportingEnabled";

    /**
     * Constructor
     * 
     * @param context - the context to use to manage persist preferences
     */
    protected DataSettings(Context context) {
        super(context, storeName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanretro.enterprise.mobile.security.core.PreferenceStore#applyConfig
     * ()
     */
    @Override
    public final void applyConfig() {
        // Runs only when the configuration serial number differs. Each flag falls back to its
        // current value, so a key missing from "CommSettings" leaves it unchanged.
        if (!CommonUtils.getSerialNumber().equals(this.getSerialNumber())) {
            setValue(imeiReportingKey, PreferenceUtils.getBoolean(context,
                    "CommSettings", imeiReportingKey,
                    getImeiReportingEnabled()));
            setValue(macAddressReportingKey, PreferenceUtils.getBoolean(context,
                    "CommSettings", macAddressReportingKey,
                    getMacAddressReportingEnabled()));
            setValue(phoneNumberReportingKey, PreferenceUtils.getBoolean(
                    context, "CommSettings", phoneNumberReportingKey,
                    getPhoneNumberReportingEnabled()));
            setValue(userEmailReportingKey, PreferenceUtils.getBoolean(context,
                    "CommSettings", userEmailReportingKey,
                    getUserEmailReportingEnabled()));
            setValue(locationReportingKey, PreferenceUtils.getBoolean(context,
                    "CommSettings", locationReportingKey,
                    getLocationReportingEnabled()));
            // Recorded last, so a failure above leaves the block to run again.
            setSerialNumber(CommonUtils.getSerialNumber());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanretro.enterprise.mobile.security.core.PreferenceStore#resetDefaults
     * ()
     */
    @Override
    public final void resetDefaults() {
        // All five flags reset to true, matching the getter fallbacks, so a reset store and an
        // empty one report the same. Writes are dropped while not enrolled.
        super.resetDefaults();
        setValue(userEmailReportingKey, true);
        setValue(imeiReportingKey, true);
        setValue(locationReportingKey, true);
        setValue(macAddressReportingKey, true);
        setValue(phoneNumberReportingKey, true);
    }

    /**
     * getImeiReportingEnabled
     * 
     * @return Boolean indicating IMEI reporting status. Default true, so
     *         enabled.
     */
    public final Boolean getImeiReportingEnabled() {
        // Returns true when nothing is stored or the stored value is not a Boolean.
        return getBoolean(imeiReportingKey, true);
    }

    /**
     * getLocationReportingEnabled
     * 
     * @return Boolean indicating location reporting status. Default true, so
     *         enabled.
     */
    public final Boolean getLocationReportingEnabled() {
        return getBoolean(locationReportingKey, true);
    }

    /**
     * getMacAddressReportingEnabled
     * 
     * @return Boolean indicating MAC address reporting status. Default true, so
     *         enabled.
     */
    public final Boolean getMacAddressReportingEnabled() {
        return getBoolean(macAddressReportingKey, true);
    }

    /**
     * getPhoneNumberReportingEnabled
     * 
     * @return Boolean indicating phone number reporting status. Default true,
     *         so enabled.
     */
    public final Boolean getPhoneNumberReportingEnabled() {
        return getBoolean(phoneNumberReportingKey, true);
    }

    /**
     * getUserEmailReportingEnabled
     * 
     * @return Boolean indicating user email reporting status. Default true, so
     *         enabled.
     */
    public final Boolean getUserEmailReportingEnabled() {
        return getBoolean(userEmailReportingKey, true);
    }
}
