package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.collector.CollectorAlarms;
import com.lanretro.enterprise.mobile.security.common.AlarmScheduler;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * AgentStatus
 * <p>
 * Manages the overall status preferences of the agent.
 */
public class AgentStatus extends PreferenceStore {
    /**
     * Shared by getAllowCommUserMods and resetDefaults, so a reset store and an empty one report
     * the same value.
     */
    private static final Boolean defaultAllowCommUserMods = true;
    private static String lastCommTimeKey = "lastCommTime";
    private static String integrityCodeKey = "integrityCode";

    /**
     * Constructor
     * 
     * @param context - the context to use to manage the storing of the
     *            preferences
     */
    protected AgentStatus(Context context) {
        // The store name must stay identical to the literal in setAlertWhileUnenroll, which writes
        // to this store by name.
        super(context, "Agent_Status_Overvall");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanretro.enterprise.mobile.security.core.PreferenceStore#applyConfig
     * ()
     */
    @Override
    public final synchronized void applyConfig() {
        // Runs only when the configuration serial number differs from the one recorded here. Each
        // setting is read from the shared "CommSettings" or "AVSettings" store with the currently
        // stored value as fallback, so a missing key keeps the current value.
        if (!CommonUtils.getSerialNumber().equals(getSerialNumber())) {
            setValue(
                    "allowCommUserMods",
                    PreferenceUtils.getBoolean(context, "CommSettings",
                            "allowCommUserMods", getAllowCommUserMods()));

            setValue(
                    "disableRoamingCommunications",
                    PreferenceUtils.getBoolean(context, "CommSettings",
                            "disableRoamingCommunications",
                            getDisableRoamingCommunications()));

            setValue(
                    "notificationEnabled",
                    PreferenceUtils.getBoolean(context, "AVSettings",
                            "notificationEnabled", getNotificationEnabled()));

            setValue(
                    "enableDebugLogging",
                    PreferenceUtils.getBoolean(context, "CommSettings",
                            "enableDebugLogging", getEnableDebugLogging()));

            // Kept in a local because it is both stored and sent to the collector service.
            boolean newWatchStatus = PreferenceUtils.getBoolean(context,
                    "CommSettings", "nortonWatchEnabled",
                    getNortonWatchEnabled());

            setValue("nortonWatchEnabled", newWatchStatus);

            // Pass the new watch state to the collector service
            Intent intent = new Intent(
                    "com.lanretro.enterprise.mobile.security.collector");
            intent.setPackage(context.getPackageName());
            // The extra is a short: 1 for enabled, 2 for disabled. It is sent every time
            // configuration is applied, even when the state did not change.
            if (newWatchStatus) {
                intent.putExtra("args", CollectorAlarms.COLLECTOR_ARG_DEBUG);
            } else {
                intent.putExtra("args", CollectorAlarms.COLLECTOR_ARG_ALARMS_NOT_WORKING);
            }
            context.startService(intent);

            setValue(
                    "allowSelfSignedCertificates",
                    PreferenceUtils.getBoolean(context, "CommSettings",
                            "allowSelfSignedCertificates",
                            getAllowSelfSignedCertificates()));

            String host = PreferenceUtils.getString(context, "CommSettings",
                    "siteServerHost", getSiteServerHost());
            setValue("siteServerHost", host);
            // Inventory starts whenever the host differs from the account id, including when the
            // host is empty and the account id is not.
            if (!CommonUtils.getAccountId().equals(host)) {
                CommonUtils.startInventory();
            }

            // rebootTamper and batterySaver have no getter. Their fallbacks of 600 and 10 must
            // match the values written in resetDefaults.
            setValue(
                    "rebootTamper",
                    PreferenceUtils.getInt(context, "CommSettings",
                            "rebootTamper", getInt("rebootTamper", 600)));

            setValue(
                    "batterySaver",
                    PreferenceUtils.getInt(context, "CommSettings",
                            "batterySaver", getInt("batterySaver", 10)));

            setValue(
                    "randomizationFactor",
                    PreferenceUtils.getInt(context, "CommSettings",
                            "randomizationFactor", getRandomizationFactor()));

            int value;
            boolean intervalChanged = false;

            // The comparison must read the stored interval before setValue overwrites it, or a
            // change would never be detected.
            value = PreferenceUtils.getInt(context, "CommSettings",
                    "actionCheckInterval", getActionCheckInterval());

            if (value != getActionCheckInterval()) {
                intervalChanged = true;
            }
            setValue("actionCheckInterval", value);
            // The scheduler is notified only after the new interval is stored.
            if (intervalChanged) {
                AlarmScheduler.onSettingsChanged(context,
                        "commandIntervalChanged");
            }

            value = PreferenceUtils.getInt(context, "CommSettings",
                    "inventoryInterval", getInventoryInterval());
            // Reset before each comparison so that a change in the previous interval does not also
            // fire this event.
            intervalChanged = false;
            if (value != getInventoryInterval()) {
                intervalChanged = true;
            }

            setValue("inventoryInterval", value);
            if (intervalChanged) {
                AlarmScheduler.onSettingsChanged(context,
                        "inventoryIntervalChanged");
            }

            value = PreferenceUtils.getInt(context, "CommSettings",
                    "policyCheckInterval", getPolicyCheckInterval());

            intervalChanged = false;
            if (value != getPolicyCheckInterval()) {
                intervalChanged = true;
            }
            setValue("policyCheckInterval", value);
            if (intervalChanged) {
                AlarmScheduler.onSettingsChanged(context,
                        "policyIntervalChanged");
            }
            // Recorded last, so if any step above throws, the serial number is unchanged and the
            // whole block runs again next time.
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
        // Every write here goes through setValue and is dropped while not enrolled, except
        // setAlertWhileUnenroll, which writes directly. The defaults mirror the getter fallbacks:
        // a 1800 s action check, 3600 s inventory and policy checks, and a 300 s randomization
        // factor.
        super.resetDefaults();
        setDisableRoamingCommunications(true);
        setNortonWatchEnabled(true);
        setValue("actionCheckInterval", 1800);
        setValue("siteServerHost", "");

        setValue("enableDebugLogging", false);
        setValue("inventoryInterval", 3600);
        // -1 marks "never synced" and matches the fallback of the sync time getters.
        setLastCommandSyncTime(-1);
        setLastInventorySyncTime(-1);
        setLastLogSyncTime(-1);
        setLastPolicySyncTime(-1);
        setNotificationEnabled(true);
        setValue("policyCheckInterval", 3600);
        setValue("batterySaver", 10);
        setValue("randomizationFactor", 300);
        setValue("rebootTamper", 600);

        setAlertWhileUnenroll(true);
        setValue("allowCommUserMods", defaultAllowCommUserMods);
        setIntegrityCode(0);
    }

    /**
     * getEnrollment
     * 
     * @return Boolean indicating enrollment status. Default false.
     */
    public final Boolean getEnrollment() {
        return getBoolean("Enrollment", false);
    }

    /*
     * getConnectedClicked
     * 
     * @return Boolean indicating connected clicked status. Default false.
     */
    public final Boolean getConnectedClicked() {
        return getBoolean("IsConnectedClicked", false);
    }

    /**
     * getSiteServerHost
     * 
     * @return String representing site server host name. Default empty.
     */
    public final String getSiteServerHost() {
        return getString("siteServerHost", "");
    }

    /**
     * getIntegrityCode
     * 
     * @return int representing the stored integrity code. Default code = 0
     */
    public final int getIntegrityCode() {
        // 0 is both the reset value and the fallback when no code is stored.
        return getInt(integrityCodeKey, 0);
    }

    /**
     * getAllowSelfSignedCertificates
     * 
     * @return boolean indicating whether self signed certs are allowed or not.
     *         Default true.
     */
    public final Boolean getAllowSelfSignedCertificates() {
        return getBoolean("allowSelfSignedCertificates", true);
    }

    /**
     * getLastPolicySyncTime
     * 
     * @return long representing the last policy sync time. Default -1.
     */
    public final Long getLastPolicySyncTime() {
        // getLong falls back to -1 if the stored value is an Integer rather than a Long.
        return getLong("lastPolicySyncTime", -1);
    }

    /**
     * getLastCommandSyncTime
     * 
     * @return long representing the last command sync time. Default -1.
     */
    public final Long getLastCommandSyncTime() {
        return getLong("lastCommandSyncTime", -1);
    }

    /**
     * getLastInventorySyncTime
     * 
     * @return long representing the last sync time. Default -1.
     */
    public final Long getLastInventorySyncTime() {
        return getLong("lastInventorySyncTime", -1);
    }

    /**
     * getLastLogSyncTime
     * 
     * @return long representing the last sync time. Default -1.
     */
    public final Long getLastLogSyncTime() {
        return getLong("lastLogSyncTime", -1);
    }

    /**
     * getLastCommTime
     * 
     * @return long representing the last communication time. Default -1.
     */
    public final Long getLastCommTime() {
        return getLong(lastCommTimeKey, -1);
    }

    /**
     * getActionCheckInterval
     * 
     * @return int representing action sync interval. Default 1800 sec.
     */
    public final int getActionCheckInterval() {
        return getInt("actionCheckInterval", 1800);
    }

    /**
     * getInventoryInterval
     * 
     * @return int representing inventory sync interval. Default 3600 sec.
     */
    public final int getInventoryInterval() {
        return getInt("inventoryInterval", 3600);
    }

    /**
     * getEnableDebugLogging
     * 
     * @return Boolean representing whether to write to log file. Default false.
     */
    public final Boolean getEnableDebugLogging() {
        return getBoolean("enableDebugLogging", false);
    }

    /**
     * getNotificationEnabled
     * 
     * @return Boolean representing whether to show notif. Default true.
     */
    public final synchronized Boolean getNotificationEnabled() {
        return getBoolean("notificationEnabled", true);
    }

    /**
     * getPolicyCheckInterval
     * 
     * @return int representing policy check interval. Default 3600 sec.
     */
    public final int getPolicyCheckInterval() {
        return getInt("policyCheckInterval", 3600);
    }

    /**
     * getRandomizationFactor
     * 
     * @return int representing the randomizationFactor. Default 300 sec.
     */
    public final int getRandomizationFactor() {
        return getInt("randomizationFactor", 300);
    }

    /**
     * getAllowCommUserMods
     * 
     * @return Boolean indicating user mods allowed or not. Default true.
     */
    public final Boolean getAllowCommUserMods() {
        return getBoolean("allowCommUserMods", defaultAllowCommUserMods);
    }

    /**
     * getDisableRoamingCommunications
     * 
     * @return Boolean indicating user roaming status. Default true.
     */
    public final synchronized Boolean getDisableRoamingCommunications() {
        return getBoolean("disableRoamingCommunications", true);
    }

    /**
     * getNortonWatchEnabled
     * 
     * @return Boolean indicating watch dog status. Default true.
     */
    public final synchronized Boolean getNortonWatchEnabled() {
        return getBoolean("nortonWatchEnabled", true);
    }

    /**
     * getAlertWhileUnenroll
     * 
     * @return boolean indicating alert on unenroll status. Default true.
     */
    public final boolean getAlertWhileUnenroll() {
        return getBoolean("alertWhileUnenroll", true);
    }

    /**
     * setIntegrityCode
     * 
     * @param integrityCode - The integrity code to store.
     */
    public final void setIntegrityCode(int integrityCode) {
        setValue(integrityCodeKey, integrityCode);
    }

    /**
     * setLastPolicySyncTime
     * 
     * @param time - The new policy sync time to set
     */
    public final void setLastPolicySyncTime(long time) {
        setValue("lastPolicySyncTime", time);
    }

    /**
     * setEnrollment
     * 
     * @param status - Set the enrollment status as supplied.
     */
    public final void setEnrollment(Boolean status) {
        // Written directly, bypassing the enrollment check in setValue, so the flag can be changed
        // in either state.
        PreferenceUtils.putValue(context, prefsName, "Enrollment", status);
    }

    /**
     * setLastCommTime
     * 
     * @param lastCommTime - The new communication time to set
     */
    public final void setLastCommTime(Long lastCommTime) {
        setValue(lastCommTimeKey, lastCommTime);
    }

    /**
     * setLastCommandSyncTime
     * 
     * @param time - The new command sync time to set
     */
    public final void setLastCommandSyncTime(long time) {
        setValue("lastCommandSyncTime", time);
    }

    /**
     * setLastInventorySyncTime
     * 
     * @param time - The new inventory sync time to set
     */
    public final void setLastInventorySyncTime(long time) {
        setValue("lastInventorySyncTime", time);
    }

    /**
     * setLastLogSyncTime
     * 
     * @param time - The new log sync time to set
     */
    public final void setLastLogSyncTime(long time) {
        setValue("lastLogSyncTime", time);
    }

    /**
     * setAlertWhileUnenroll
     * 
     * @param alert - Set alert to true if an unenroll causes an alert to be
     *            shown
     */
    public final void setAlertWhileUnenroll(boolean alert) {
        // Also bypasses the enrollment check, so the alert flag is stored even while not enrolled.
        PreferenceUtils.putValue(context, "Agent_Status_Overvall",
                "alertWhileUnenroll", alert);
    }

    /**
     * setDisableRoamingCommunications
     * 
     * @param value - Sets the disable communication attribute to value
     */
    public final synchronized void setDisableRoamingCommunications(Boolean value) {
        setValue("disableRoamingCommunications", value);
    }

    /**
     * setNortonWatchEnabled
     * 
     * @param value - Sets the watch dog enabled attribute to value
     */
    public final synchronized void setNortonWatchEnabled(Boolean value) {
        setValue("nortonWatchEnabled", value);
    }

    /**
     * setNotificationEnabled
     * 
     * @param value - Sets the show notification attribute to value
     */
    public final synchronized void setNotificationEnabled(Boolean value) {
        setValue("notificationEnabled", value);
    }

    /**
     * setConnectedClicked
     * 
     * @param clicked - the state of connected button has been 'clicked'
     *            (pressed). A false value turns on the alert while unenrolling.
     */
    public final void setConnectedClicked(boolean clicked) {
        // Written directly, so the flag is stored in either enrollment state.
        PreferenceUtils.putValue(context, prefsName, "IsConnectedClicked",
                clicked);
        if (clicked == false) {
            // Show alert on uninstalling
            setAlertWhileUnenroll(true);
        }
    }
}
