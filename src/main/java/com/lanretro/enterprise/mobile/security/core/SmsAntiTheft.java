package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

/**
 * SmsAntiTheft
 * 
 * SmsAntiTheft class, manages SMS Anti Theft feature's preferences
 */
public class SmsAntiTheft extends PreferenceStore {

    /**
     * Constructor
     * 
     * @param context - the context to use to manage persist preferences
     */
    protected SmsAntiTheft(Context context) {
        super(context, "SMS_AntiTheft");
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
        // Reset writes go through setValue and take effect only while enrolled. IsIncomingCall and
        // WipeEnabled are not reset.
        super.resetDefaults();

        // Latitude and longitude are kept as strings; empty means no location is stored.
        setValue("LocationLatitude", "");
        setValue("LocationLongitude", "");
        setLocationEnabled(false);
        // Uses the same default as getLockPassword, so a reset store and an empty one yield the
        // same password.
        setValue("LockPassword", getDefaultPassword());
        setLockStatus(false);
        setScreamDuration(10000); // 10 seconds
        setScreamEnabled(false);
        setScreamTimes(5);
        setValue("ScreenText", "");
    }

    /**
     * getDefaultPassword
     * 
     * @return String with sms anti theft password set to "1234"
     */
    public static String getDefaultPassword() {
        // Returns a fixed string that both resetDefaults and getLockPassword rely on.
        return ("1234");
    }

    /**
     * getLocationLatitude
     * 
     * @return String holding the stored latitude
     */
    public final String getLocationLatitude() {
        // Unlike PreferenceStore's typed getters, the getters here cast the raw value. A value of
        // another type under a key therefore throws ClassCastException instead of returning the
        // fallback.
        return (String) getValue("LocationLatitude", "");
    }

    /**
     * getLocationLongitude
     * 
     * @return String holding the stored longitude
     */
    public final String getLocationLongitude() {
        return (String) getValue("LocationLongitude", "");
    }

    /**
     * getLockPassword
     * 
     * @return String holding the lock password
     */
    public final String getLockPassword() {
        return (String) getValue("LockPassword", getDefaultPassword());
    }

    /**
     * getLockStatus
     * 
     * @return Boolean indicating previous lock status
     */
    public final Boolean getLockStatus() {
        return (Boolean) getValue("LockStatus", false);
    }

    /**
     * getScreamDuration
     * 
     * @return Integer indicating the duration of each siren that sounded
     */
    public final Integer getScreamDuration() {
        // 10000 ms, matching the value written by resetDefaults.
        return (Integer) getValue("ScreamDuration",
                10000);
    }

    /**
     * getScreenText
     * 
     * @return String locking screen message
     */
    public final String getScreenText() {
        return (String) getValue("ScreenText", "");
    }

    /**
     * getScreamTimes
     * 
     * @return Integer indicating the number of times the siren sounds
     */
    public final Integer getScreamTimes() {
        // 5 matches the value written by resetDefaults.
        return (Integer) getValue("ScreamTimes", 5);
    }

    /**
     * getIncomingCall
     * 
     * @return boolean value indicating whether there is an incoming call or not
     */
    public final Boolean getIncomingCall() {
        return (Boolean) getValue("IsIncomingCall", false);
    }

    /**
     * getWipeEnabled
     * 
     * @return boolean value indicating whether sms wipe is enabled or not
     */
    public final Boolean getWipeEnabled() {
        return (Boolean) getValue("WipeEnabled", false);
    }

    /**
     * setLockPassword
     * 
     * @param password The lock password to store
     */
    public final void setLockPassword(String password) {
        // Like all setters here, the write is dropped while not enrolled.
        setValue("LockPassword", password);
    }

    /**
     * setLocationLatitude
     * 
     * @param latitude - Set latitude to the passed in string
     */
    public final void setLocationLatitude(String latitude) {
        setValue("LocationLatitude", latitude);
    }

    /**
     * setLocationLongitude
     * 
     * @param longitude - Set longitude to the passed in string
     */
    public final void setLocationLongitude(String longitude) {
        setValue("LocationLongitude", longitude);
    }

    /**
     * setScreamDuration
     * 
     * @param duration - The duration of a siren alarm sound
     */
    public final void setScreamDuration(int duration) {
        setValue("ScreamDuration", duration);
    }

    /**
     * setScreenText
     * 
     * @param screenText - The lock screen message
     */
    public final void setScreenText(String screenText) {
        setValue("ScreenText", screenText);
    }

    /**
     * setScreamTimes
     * 
     * @param times - The times the siren was to be sounded
     */
    public final void setScreamTimes(int times) {
        setValue("ScreamTimes", times);
    }

    /**
     * setIncomingCall
     * 
     * @param incomingCall - Set IsIncomingCall attribute to incomingCall
     */
    public final void setIncomingCall(boolean incomingCall) {
        setValue("IsIncomingCall", incomingCall);
    }

    /**
     * setLockStatus
     * 
     * @param status - Set the lock status to be locked if status input is true
     */
    public final void setLockStatus(boolean status) {
        setValue("LockStatus", status);
    }

    /**
     * setLocationEnabled
     * 
     * @param status - Set LocationEnabled status to be enabled(true) or
     *            disabled (false)
     */
    public final void setLocationEnabled(boolean status) {
        setValue("LocationEnabled", status);
    }

    /**
     * setScreamEnabled
     * 
     * @param status - Set ScreamEnabled status to be enabled(true) or
     *            disabled(false)
     */
    public final void setScreamEnabled(boolean status) {
        setValue("ScreamEnabled", status);
    }

    /**
     * setWipeEnabled
     * 
     * @param status - Set WipeEnabled status to be enabled or disabled
     */
    public final void setWipeEnabled(boolean status) {
        setValue("WipeEnabled", status);
    }
}
