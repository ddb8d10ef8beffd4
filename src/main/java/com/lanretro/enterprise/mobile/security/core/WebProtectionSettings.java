/*
 * Persists the web protection switch and the count of blocked pages in the preference store
 * WebProtection_Settings. resetDefaults returns them to false and 0, the same defaults the getters
 * use for a missing key.
 */
package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

/**
 * WebProtectionSettings
 * <p>
 * Manages the preferences of the web protection feature.
 */
public class WebProtectionSettings extends PreferenceStore {

    /**
     * Constructor
     * 
     * @param context - the context to use to manage persist preferences
     */
    protected WebProtectionSettings(Context context) {
        super(context, "WebProtection_Settings");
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
        super.resetDefaults();
        // Written after super.resetDefaults so the stored values are explicit rather than missing.
        setBlockedAccount(0);
        setUrlReputationEnabled(false);
    }

    /**
     * getBlockedAccount
     * 
     * @return the count of blocked pages. Default 0.
     */
    public final int getBlockedAccount() {
        return getInt("BlockedAccount", 0);
    }

    /**
     * getUrlReputationEnabled
     * 
     * @return whether web protection is on. Default false.
     */
    public final Boolean getUrlReputationEnabled() {
        return getBoolean("UrlReputationEnabled", false);
    }

    /**
     * setBlockedAccount
     * 
     * @param count - the count of blocked pages
     */
    public final void setBlockedAccount(int count) {
        // Overwrites the stored count rather than adding to it.
        setValue("BlockedAccount", count);
    }

    /**
     * setUrlReputationEnabled
     * 
     * @param enabled - whether web protection is on
     */
    public final void setUrlReputationEnabled(Boolean enabled) {
        // WebProtectionService reads this value to decide whether to run when the system restarts
        // it without an intent.
        setValue("UrlReputationEnabled", enabled);
    }
}
