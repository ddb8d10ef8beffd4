package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * BlackWhiteList
 * <p>
 * Manages the preferences of the black/white list feature.
 */
public class BlackWhiteList extends PreferenceStore {
    public static boolean enabled = false;

    /**
     * Constructor
     * 
     * @param context - the context to use to manage persist preferences
     */
    protected BlackWhiteList(Context context) {
        super(context, "bwlist_preference");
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
        // Runs only when the configuration serial number differs. A missing "Enabled" key in
        // "BWListSettings" disables the feature rather than keeping the current value.
        if (!CommonUtils.getSerialNumber().equals(getSerialNumber())) {
            setEnabled(PreferenceUtils.getBoolean(context, "BWListSettings",
                    "Enabled", false));
            // Recorded after the value, so a failure before it leaves the block to run again.
            setSerialNumber(CommonUtils.getSerialNumber());
        }
    }

    /**
     * setEnabled
     * <p>
     * Immediately sets the enabled value without paying any attention to
     * whether the local configuration settings specifies it or not.
     * 
     * @param enabled - Set the black/white list enabled status to passed-in
     *            parameter
     */
    public final void setEnabled(boolean enabled) {
        setValue("Enabled", enabled);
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
        setEnabled(false);
    }

    /**
     * getEnabled
     * <p>
     * Will get the enabled state of the BwList feature.
     * 
     * @return The enabled status of the BwList feature. As found in preferences
     *         or the default value otherwise.
     */
    public final boolean getEnabled() {
        // Cast and unboxed without a type check, so a non-Boolean under the key throws
        // ClassCastException.
        return (Boolean) getValue("Enabled", false);
    }
}
