package com.lanretro.enterprise.mobile.security.core;

/**
 * Each preference store implements both methods; PreferenceStore leaves applyConfig empty.
 */
public interface ConfigSection {
    
    /*
     * applyConfig
     * 
     * Applies the configuration settings to this settings section.
     */
    void applyConfig();
    
    /*
     * resetDefaults
     * 
     * This method is intended to be called when resetting the default configuration values for the settings section.
     */
    void resetDefaults();
}
