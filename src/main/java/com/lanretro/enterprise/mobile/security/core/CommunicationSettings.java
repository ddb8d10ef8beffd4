package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * CommunicationSettings
 * 
 * CommunicationSettings class, manages communication feature preferences
 */
public class CommunicationSettings extends PreferenceStore {

    /**
     * Constructor
     * 
     * @param context - the context to use to manage the preferences
     */
    public CommunicationSettings(Context context) {
        // There is no resetDefaults override, so a reset clears only the serial number and keeps
        // ServerAddress and ResourceID.
        super(context, "communication");
    }

    /**
     * getDefaultServerUrl
     * 
     * @return String representing the default server url.
     */
    public static String getDefaultServerUrl() {
        String DEFAULT_SERVER_URL = "http://liveupdate.example/";
        return DEFAULT_SERVER_URL.trim();
    }

    /**
     * getServerAddress
     * 
     * @return String representing server address. Default empty.
     */
    public final String getServerAddress() {
        return getString("ServerAddress", "");
    }

    /**
     * getResourceId
     * 
     * @return String representing resourceId. Default empty.
     */
    public final String getResourceId() {
        return getString("ResourceID", "");
    }

    /**
     * setResourceId
     * 
     * @param id - The new resourceId to set
     */
    public final void setResourceId(String id) {
        // Written directly, so the resource id is stored in either enrollment state.
        // setServerAddress, by contrast, is dropped while not enrolled.
        PreferenceUtils.putValue(context, prefsName, "ResourceID", id);
    }

    /**
     * setServerAddress
     * 
     * @param url - The new server address to set
     */
    public final void setServerAddress(String url) {
        setValue("ServerAddress", url);
    }
}
