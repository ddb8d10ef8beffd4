package com.lanretro.enterprise.mobile.security.core;

import android.content.Context;

/**
 * Contains accessors and mutators for SMS Command-related data
 */
public class SmsCommand extends PreferenceStore {

    /**
     * Stores SMS command state in "SMS_COMMAND". All writes go through setValue and are dropped
     * while not enrolled.
     */
    protected SmsCommand(Context context) {
        super(context, "SMS_COMMAND");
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
        setValue("HasNewCommand", false);
        // 0 matches the getCursor fallback, so a reset cursor and an empty store read the same.
        setCursor(0);
        setValue("IsProcessing", false);
    }

    /**
     * getHasNewCommand
     * 
     * @return whether there are any new commands received
     */
    public final Boolean getHasNewCommand() {
        return getBoolean("HasNewCommand", false);
    }

    /**
     * getIsProcessing
     * 
     * @return whether commands are currently being processed
     */
    public final Boolean getIsProcessing() {
        return getBoolean("IsProcessing", false);
    }

    /**
     * getCursor
     * 
     * @return the cursor pointing to the last read command
     */
    public final Integer getCursor() {
        // Returns 0 when nothing is stored or the stored value is not an Integer.
        return getInt("cursor", 0);
    }

    /**
     * setHasNewCommand
     * 
     * @param hasNewCommand - Mark that there is a new command received
     */
    public final void setHasNewCommand(Boolean hasNewCommand) {
        setValue("HasNewCommand", hasNewCommand);
    }

    /**
     * setIsProcessing
     * 
     * @param isProcessing - Mark that we are currently processing commands
     */
    public final void setIsProcessing(Boolean isProcessing) {
        setValue("IsProcessing", isProcessing);
    }

    /**
     * setCursor
     * 
     * @param cursor - Store this location as the last read command
     */
    public final void setCursor(int cursor) {
        setValue("cursor", cursor);
    }
}
