package com.lanretro.enterprise.mobile.security.remote;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;
import com.lanretro.enterprise.mobile.security.deviceadmin.DeviceAdminHandler;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

/**
 * Every policy action requires this app's DeviceAdminHandler to be an active device admin;
 * otherwise it returns false.
 */
public final class DeviceAdminManager
{
    private SmsAntiTheft settings;
    private Context context;
    private DevicePolicyManager policyManager;
    private ComponentName adminComponent;

    public DeviceAdminManager(Context context)
    {
        settings = SettingsManager.getInstance().getSmsAntiTheft();
        this.context = context;
        policyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, DeviceAdminHandler.class);
    }

    private void setLockEnabled(boolean enabled)
    {
        settings.setLockStatus(enabled);
        if(!enabled) {
            settings.setLockPassword("");
            // A maximum time to lock of 0 removes the limit.
            policyManager.setMaximumTimeToLock(adminComponent, 0L);
        } else {
            // A 1 ms limit makes the device lock almost as soon as it becomes inactive.
            policyManager.setMaximumTimeToLock(adminComponent, 1L);
        }

    }

    public final boolean isAdminActive()
    {
        return policyManager.getActiveAdmins() != null && policyManager.isAdminActive(adminComponent);
    }

    public final boolean resetPassword(String password)
    {
        if(policyManager.getActiveAdmins() != null && policyManager.isAdminActive(adminComponent)) {
            try {
                setLockEnabled(true);
                // RESET_PASSWORD_REQUIRE_ENTRY blocks other admins from changing the password
                // until the user enters it.
                if(!policyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
                    throw new Exception("Failed to reset lock screen password");
                }

                policyManager.lockNow();
                // The password is stored only after the reset and lockNow both succeed. Any
                // failure rolls back the lock state and clears the stored password.
                settings.setLockPassword(password);
                return true;
            } catch (Exception e) {
                setLockEnabled(false);
                PolicyLog.logDebugError(e.getMessage(), e);
            }
        }

        return false;
    }

    public final void requestAdmin()
    {
        if(!isAdminActive()) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            context.startActivity(intent);
        }

    }

    public final boolean removeAdmin()
    {
        if(policyManager.getActiveAdmins() != null && policyManager.isAdminActive(adminComponent)) {
            try {
                policyManager.removeActiveAdmin(adminComponent);
                return true;
            } catch (Exception e) {
                PolicyLog.logDebugError(e.getMessage(), e);
            }
        }

        return false;
    }

    public final void clearLock()
    {
        setLockEnabled(false);
        settings.setScreenText("");
    }

    public final boolean wipeDevice()
    {
        if(policyManager.getActiveAdmins() != null && policyManager.isAdminActive(adminComponent)) {
            try {
                // External storage is erased along with the device data.
                policyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
                return true;
            } catch (Exception e) {
                PolicyLog.logDebugError(e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Reports the stored lock flag, not the device's current lock state.
     */
    public final boolean isLocked()
    {
        return settings.getLockStatus();
    }
}
