package com.lanretro.enterprise.mobile.security.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.connection.c2dm.C2DMRegistrar;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

/**
 * C2dmRegistration
 * <p>
 * Manages the C2DM registration preferences.
 */
public class C2dmRegistration extends PreferenceStore {

    /**
     * Constructor
     * 
     * @param context - the context used to manage persist preferences
     */
    protected C2dmRegistration(Context context) {
        super(context, "SMS_C2DM");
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
        String newAccount;
        // There is no serial number gate, so this runs its comparisons on every call. An empty
        // address means no account is configured and takes the unregister branch.
        newAccount = PreferenceUtils.getString(context, "CommSettings",
                "c2dmEmailAddress", "");
        if (!newAccount.equals("")) {
            // Re-register if the account has changed.
            if (!newAccount.equals(getC2dmEmailAddress())
                    || getRegistrationId().equals("")) {
                // The status is cleared only when the account changed. A missing registration id
                // alone re-registers without clearing it.
                if (!newAccount.equals(getC2dmEmailAddress())) {
                    /*
                     * Clear the status if a different account is used.
                     */
                    C2DMRegistrar.clearStatus(context);
                }
                // Update the account
                SettingsManager.getInstance().getC2dmRegistration()
                        .setValue("c2dmEmailAddress", newAccount);
                // If not ready now, the new address is already stored, so later calls retry only
                // while the registration id is still empty.
                boolean isReady = C2DMRegistrar.hasSender(context)
                        && CommonUtils.isNetworkUsable(context, false);
                if (isReady) {
                    // We are ready to register to C2DM server
                    C2DMRegistrar.register(context);
                }
            }
        } else {
            // No account is configured any more
            if (!getRegistrationId().equals("")) {
                // Unregistering happens only if a registration id is stored.
                C2DMRegistrar.clearRegistrationId(context);
                C2DMRegistrar.clearStatus(context);
                /*
                 * Unregister from the google C2DM server
                 */
                Intent unregIntent = new Intent(
                        "com.google.android.c2dm.intent.UNREGISTER");
                unregIntent
                        .setPackage("com.google.android.gsf");
                // C2DM identifies the calling application by the PendingIntent in the "app" extra.
                unregIntent.putExtra("app", PendingIntent.getBroadcast(context,
                        0, new Intent(), 0));
                context.startService(unregIntent);
            }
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
        // Clears the stored values only while enrolled and sends no unregister request.
        super.resetDefaults();
        setValue("c2dmEmailAddress", "");
        setValue("RegistrationID", "");
    }

    /**
     * getC2dmEmailAddress
     * 
     * @return String C2DM email address
     */
    public final String getC2dmEmailAddress() {
        return getString("c2dmEmailAddress", "");
    }

    /**
     * getRegistrationReason
     * 
     * @return String C2DM registration reason
     */
    public final String getRegistrationReason() {
        return getString("RegistrationReason", "");
    }

    /**
     * getRegistrationId
     * 
     * @return String C2DM registration ID
     */
    public final String getRegistrationId() {
        return getString("RegistrationID", "");
    }

    /**
     * setC2dmEmailAddress
     * 
     * @param mail - Sets the C2DM email address and saves it
     */
    public final void setC2dmEmailAddress(String mail) {
        setValue("c2dmEmailAddress", mail);
    }

    /**
     * setRegistrationId
     * 
     * @param registrationId - The registrationId from C2DM
     */
    public final void setRegistrationId(String registrationId) {
        setValue("RegistrationID", registrationId);
    }

    /**
     * setRegistrationReason
     * 
     * @param reason - The C2DM registration reason (as String) to save
     */
    public final void setRegistrationReason(String reason) {
        setValue("RegistrationReason", reason);
    }
}
