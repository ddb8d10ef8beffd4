/*
 * Persists the self-upgrade values in the preference store Upgrade_Settings: whether upgrading is
 * allowed, the offered version with its hash and download URL, and the installed version.
 * applyConfig copies the policy values from the UpgradeSettings preferences once per configuration
 * serial number. resetDefaults clears the policy values, and the getters read the stored values
 * with empty or false defaults.
 */
package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * UpgradeSettings
 * <p>
 * Manages the preferences of the self-upgrade: the installed version and the
 * version the policy offers.
 */
public class UpgradeSettings extends PreferenceStore {
    /**
     * Each key names both the local preference and the key read from "UpgradeSettings" in
     * applyConfig.
     */
    private static String upgradeEnabledKey = "upgradeEnabled";
    private static String availableVersionKey = "availableVersion";
    private static String availableVersionHashKey = "availableVersionHash";
    private static String downloadUrlKey = "downloadUrl";

    /**
     * Constructor
     * 
     * @param context - the context to use to manage persist preferences
     */
    protected UpgradeSettings(Context context) {
        // All values of this class live in the store named here, which is separate from the
        // UpgradeSettings preferences that applyConfig reads from.
        super(context, "Upgrade_Settings");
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
        // Runs only when the configuration serial number differs. Each value falls back to its
        // current value, so a key missing from "UpgradeSettings" leaves it unchanged.
        if (!CommonUtils.getSerialNumber().equals(getSerialNumber())) {
            // Example: with stored serial A and current serial B, the four values are copied and B
            // is stored, so the next call with B does nothing.
            setValue(upgradeEnabledKey, PreferenceUtils.getBoolean(context,
                    "UpgradeSettings", upgradeEnabledKey, isUpgradeEnabled()));
            setValue(availableVersionKey, PreferenceUtils.getString(context,
                    "UpgradeSettings", availableVersionKey, getAvailableVersion()));
            setValue(availableVersionHashKey, PreferenceUtils.getString(context,
                    "UpgradeSettings", availableVersionHashKey,
                    getAvailableVersionHash()));
            setValue(downloadUrlKey, PreferenceUtils.getString(context,
                    "UpgradeSettings", downloadUrlKey, getDownloadUrl()));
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
        // The installed version is kept: it describes the app, not the policy.
        super.resetDefaults();
        // Written explicitly after super.resetDefaults, so the store holds the same defaults the
        // getters return for a missing key.
        setValue(upgradeEnabledKey, false);
        setValue(availableVersionKey, "");
        setValue(availableVersionHashKey, "");
        setValue(downloadUrlKey, "");
    }

    /**
     * getInstalledVersion
     * 
     * @return the version recorded at the last start. Default empty.
     */
    public final String getInstalledVersion() {
        // applyConfig and resetDefaults never touch this key; only setInstalledVersion writes it.
        return getString("installedVersion", "");
    }

    /**
     * isUpgradeEnabled
     * 
     * @return whether the policy allows upgrades. Default false.
     */
    public final boolean isUpgradeEnabled() {
        return getBoolean(upgradeEnabledKey, false);
    }

    /**
     * getAvailableVersion
     * 
     * @return the version the policy offers. Default empty.
     */
    public final String getAvailableVersion() {
        return getString(availableVersionKey, "");
    }

    /**
     * getAvailableVersionHash
     * 
     * @return the SHA-256 of the offered version's APK. Default empty.
     */
    public final String getAvailableVersionHash() {
        return getString(availableVersionHashKey, "");
    }

    /**
     * getDownloadUrl
     * 
     * @return the address of the offered version's APK. Default empty.
     */
    public final String getDownloadUrl() {
        return getString(downloadUrlKey, "");
    }

    /**
     * setInstalledVersion
     * 
     * @param version - the version of the running app
     */
    public final void setInstalledVersion(String version) {
        // Uses the same literal key that getInstalledVersion reads, so the two must change
        // together.
        setValue("installedVersion", version);
    }
}
