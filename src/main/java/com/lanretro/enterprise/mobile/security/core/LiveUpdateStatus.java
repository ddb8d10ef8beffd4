package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.ScanPeriod;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * LiveUpdateStatus
 * 
 * LiveUpdateStatus class, manages the liveupdate related status(properties)
 */
public class LiveUpdateStatus extends PreferenceStore {
    private static String allowAdminKey = "allowLiveupdateAdmin";
    private static String adminAddressKey = "liveupdateAdminAddress";
    private static String failoverKey = "liveupdateFailover";
    private static final Boolean defaultManualUserCheck = true;
    private static final Boolean defaultTriggerOnNetwork = false;
    /**
     * A boxed Long. Comparing it with a primitive long, as applySchedule does, unboxes it and
     * compares values.
     */
    private static final Long defaultTimestamp = -1L;
    private static final Boolean defaultUserModifications = false;
    private static final Boolean defaultLiveupdateEnabled = false;
    private static final Boolean defaultAllowAdmin = false;
    private static final Boolean defaultFailover = false;

    /**
     * Constructor
     * 
     * @param context - the context to use to manage persist preferences
     */
    protected LiveUpdateStatus(Context context) {
        super(context, "Liveupdate_Status");
    }

    /**
     * applySchedule
     * <p>
     * Set the given scheduleInt as the new scheduling interval and start a
     * liveupdate if the last successful one is older than that interval.
     * 
     * @param scheduleInt - the schedule index used for the next liveupdate
     *            operation
     * @param userSet - whether this change is made by the user and so needs
     *            user modifications to be allowed.
     */
    private synchronized void applySchedule(int scheduleInt, boolean userSet) {
        // User-initiated changes are dropped unless user modifications are allowed. applyConfig
        // and resetDefaults pass false and always store the value.
        if (userSet && !getAllowLiveupdateUserModifications()) {
            return;
        }
        // Stores an index, not seconds. applyConfig converts with ScanPeriod.periodToIndex, and
        // the check below converts back with indexToPeriod.
        setValue("liveupdateScheduleInterval", scheduleInt);
        // Read after the interval is stored but before applyConfig updates manualUserCheckEnabled,
        // so the decision here uses the previous value.
        boolean manualUserCheckEnabled = getManualUserCheckEnabled();
        long lastSuccessTime = getSuccessUpdateTime();
        if (getLiveupdateEnabled() && manualUserCheckEnabled) {
            // -1 means no update has ever succeeded, so one starts at once.
            if (defaultTimestamp == lastSuccessTime) {
                CommonUtils.startLiveUpdate();
            } else {
                // The period in seconds times 1000L gives milliseconds in long arithmetic. For
                // example, 2592000 s gives 2,592,000,000 ms, beyond the int maximum of
                // 2,147,483,647.
                boolean isWithinRange = CommonUtils.isWithin(
                        System.currentTimeMillis(),
                        lastSuccessTime,
                        ScanPeriod.indexToPeriod(scheduleInt)
                                * 1000L);
                if (!isWithinRange) {
                    CommonUtils.startLiveUpdate();
                }
            }
        }
    }

    /*
     * applyConfig
     * <p>
     * Apply any pending configuration changes. If the configuration being read
     * has not changed, then nothing is done.
     * 
     * @see
     * com.lanretro.enterprise.mobile.security.core.PreferenceStore#applyConfig
     * ()
     */
    @Override
    public final synchronized void applyConfig() {
        // Runs only when the configuration serial number differs. allowLiveupdateUserModifications
        // falls back to false, not to the stored value, while the other settings keep their
        // current value when missing.
        if (!CommonUtils.getSerialNumber().equals(getSerialNumber())) {
            setValue("allowLiveupdateUserModifications", PreferenceUtils
                    .getBoolean(context, "LUSettings",
                            "allowLiveupdateUserModifications",
                            defaultUserModifications));
            /*
             * Read server side values
             */
            setValue(
                    "liveupdateEnabled",
                    PreferenceUtils.getBoolean(context, "LUSettings",
                            "liveupdateEnabled", getLiveupdateEnabled()));
            // The stored value is an index; the fallback is its period in seconds.
            int newScheduleInterval = PreferenceUtils.getInt(context,
                    "LUSettings", "liveupdateScheduleInterval",
                    (int) ScanPeriod.indexToPeriod(getScheduleInterval()));
            // Only 86400, 604800 and 2592000 seconds (1, 7 and 30 days) are accepted. Any other
            // value leaves the stored interval unchanged and turns manual checks off.
            switch (newScheduleInterval) {
                case 86400:
                case 604800:
                case 2592000:
                    applySchedule(
                            ScanPeriod.periodToIndex(newScheduleInterval, 0),
                            false);
                    // Written after applySchedule, so enabling manual checks affects the update
                    // decision only on a later call.
                    setValue("manualUserCheckEnabled", true);
                    break;
                default:
                    /*
                     * Schedule value does not match known liveupdate values
                     */
                    setValue("manualUserCheckEnabled", false);
                    break;
            }

            setValue(allowAdminKey, PreferenceUtils.getBoolean(context,
                    "LUSettings", allowAdminKey, getAllowLiveupdateAdmin()));

            setValue(adminAddressKey, PreferenceUtils.getString(context,
                    "LUSettings", adminAddressKey, getLiveupdateAdminAddress()));

            setValue(
                    failoverKey,
                    PreferenceUtils.getBoolean(context, "LUSettings",
                            failoverKey, getLiveupdateFailover()));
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
        // setLiveupdateEnabled and setManualUserCheckEnabled below are gated by the user
        // modifications flag, which is reset last. When that flag is off, they keep their current
        // values.
        super.resetDefaults();
        /*
         * server side properties
         */
        setLiveupdateEnabled(defaultLiveupdateEnabled);
        setValue(failoverKey, defaultFailover);
        setValue(adminAddressKey, "");
        setValue(allowAdminKey, defaultAllowAdmin);
        String deviceModelId = CommonUtils.getDeviceModelId();
        // Appends a trailing slash once; for example, "abc" becomes "abc/". null is stored
        // unchanged.
        if (deviceModelId != null && !deviceModelId.endsWith("/")) {
            deviceModelId = deviceModelId + "/";
        }
        setValue("ServerName", deviceModelId);

        // Index 0 is stored, and if updates are enabled with manual checks on, an update may start
        // during the reset.
        applySchedule(0, false);
        setManualUserCheckEnabled(defaultManualUserCheck);
        setValue("allowLiveupdateUserModifications", defaultUserModifications);
    }

    /**
     * getLiveupdateFailover
     * 
     * @return Boolean indicating liveupdate failover mechanism status.
     *         Default=false, i.e. disabled.
     */
    public final Boolean getLiveupdateFailover() {
        return getBoolean(failoverKey, defaultFailover);
    }

    /**
     * getLiveupdateAdminAddress
     * 
     * @return the server used for the administrator push setting
     */
    public final String getLiveupdateAdminAddress() {
        return getString(adminAddressKey, "");
    }

    /**
     * getAllowLiveupdateAdmin
     * 
     * @return Boolean indicating manual admin push is enabled. Default: false
     *         disabled.
     */
    public final Boolean getAllowLiveupdateAdmin() {
        return getBoolean(allowAdminKey, defaultAllowAdmin);
    }

    /**
     * getAllowLiveupdateUserModifications
     * <p>
     * When enabled, will allow the user to change the LiveUpdate scheduling and
     * the LiveUpdate Enabled flag.
     * 
     * @return the status of the value. Default=false
     */
    public final Boolean getAllowLiveupdateUserModifications() {
        return getBoolean("allowLiveupdateUserModifications",
                defaultUserModifications);
    }

    /**
     * getLiveupdateEnabled
     * 
     * @return whether liveupdate is enabled. Always false while the device is
     *         not enrolled. Default is false, i.e disabled
     */
    public final synchronized Boolean getLiveupdateEnabled() {
        // Reports false while not enrolled, whatever is stored.
        if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            return false;
        }

        return getBoolean("liveupdateEnabled",
                defaultLiveupdateEnabled);
    }

    /**
     * getFirstInstallTime
     * <p>
     * The the time at which the agent was first installed.
     * 
     * @return the time at which the agent was first installed.
     */
    public final Long getFirstInstallTime() {
        return getLong("FirstInstallTime", defaultTimestamp);
    }

    /**
     * getSuccessUpdateTime
     * 
     * @return long of the last successful update time. Defaults = -1
     */
    public final Long getSuccessUpdateTime() {
        return getLong("SuccessUpdateTime", defaultTimestamp);
    }

    /**
     * getServerName
     * <p>
     * Get the Device Model ID of the agent.
     * 
     * @return the Device Model ID.
     */
    public final String getServerName() {
        // The fallback is the raw device model id, without the slash that resetDefaults appends.
        return (String) getValue("ServerName", CommonUtils.getDeviceModelId());
    }

    /**
     * getTriggerOnNetworkAvailable
     * 
     * @return boolean of whether to trigger on network availability. Defaults =
     *         false
     */
    public final Boolean getTriggerOnNetworkAvailable() {
        return getBoolean("TriggerOnNetworkAvailable", defaultTriggerOnNetwork);
    }

    /**
     * getManualUserCheckEnabled
     * 
     * @return Boolean representing whether manual checks are enabled. Default =
     *         true, manual check is enabled.
     */
    public final boolean getManualUserCheckEnabled() {
        return getBoolean("manualUserCheckEnabled", defaultManualUserCheck);
    }

    /**
     * getScheduleInterval
     * 
     * @return the stored Lu next scheduling interval value Default = 0.
     */
    public final synchronized int getScheduleInterval() {
        return getInt("liveupdateScheduleInterval", 0);
    }

    /**
     * setLiveupdateEnabled
     * <p>
     * This sets the LiveUpdateEnabled status to the enableStatus provided
     * passed in as true = enabled, false = disabled.
     * 
     * @param enableStatus - the status the enableStatus is to be set to.
     */
    public final synchronized void setLiveupdateEnabled(Boolean enableStatus) {
        // Ignored unless user modifications are allowed, including when called from resetDefaults.
        if (!getAllowLiveupdateUserModifications()) {
            return;
        }
        setValue("liveupdateEnabled", enableStatus);
    }

    /**
     * setFirstInstallTime
     * 
     * @param time - calls setValue to set the first install time to the passed
     *            in time.
     */
    public final void setFirstInstallTime(Long time) {
        setValue("FirstInstallTime", time);
    }

    /**
     * setSuccessUpdateTime
     * 
     * @param time - calls setValue to set the successful update time to the
     *            passed in time.
     */
    public final void setSuccessUpdateTime(Long time) {
        setValue("SuccessUpdateTime", time);
    }

    /**
     * setTriggerOnNetworkAvailable
     * 
     * @param status - sets whether network availability triggers liveupdate.
     */
    public final void setTriggerOnNetworkAvailable(Boolean status) {
        setValue("TriggerOnNetworkAvailable", status);
    }

    /**
     * setManualUserCheckEnabled
     * 
     * @param enableStatus sets " manualUserCheckEnabled " according to status.
     */
    public final synchronized void setManualUserCheckEnabled(boolean enableStatus) {
        if (!getAllowLiveupdateUserModifications()) {
            return;
        }
        setValue("manualUserCheckEnabled", enableStatus);
    }

    /**
     * setScheduleInterval
     * <p>
     * Set the given scheduleInt as the new scheduling interval by calling
     * applySchedule.
     * 
     * @param scheduleInt - the schedule index used for the next liveupdate
     *            operation
     */
    public final synchronized void setScheduleInterval(int scheduleInt) {
        applySchedule(scheduleInt, true);
    }
}
