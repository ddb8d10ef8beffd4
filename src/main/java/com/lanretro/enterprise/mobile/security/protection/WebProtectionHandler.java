/*
 * Receives web protection service callbacks as one shared listener. Start and stop states update
 * the sync controller and are written to the policy log, each blocked URL bumps a counter kept in
 * the web protection settings, and checked file URIs are logged as local redirects.
 * initBlockPageStrings copies localized block-page texts into the service's static setters. The
 * settings object is fetched lazily and kept.
 */
package com.lanretro.enterprise.mobile.security.protection;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.WebProtectionSettings;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.notification.SyncController;
import com.lanretro.enterprise.mobile.security.service.WebProtectionListener;
import com.lanretro.enterprise.mobile.security.service.WebProtectionService;

public final class WebProtectionHandler
    implements WebProtectionListener
{

    static {
        instance = null;
    }

    /**
     * Creates the handler on the first call and returns the same one afterwards.
     */
    public static WebProtectionHandler getInstance()
    {
        if(instance == null)
            instance = new WebProtectionHandler();
        return instance;
    }

    public static void initBlockPageStrings(Context context)
    {
        WebProtectionService.setBadPageBlockedText(context.getString(R.string.wp_bad_page_blocked));
        WebProtectionService.setBlockedReasonText(context.getString(R.string.wp_blocked_reason));
        WebProtectionService.setExitButtonText(context.getString(R.string.wp_exit_button_text));
        WebProtectionService.setDetailText(context.getString(R.string.wp_detail));
        WebProtectionService.setContinueText(context.getString(R.string.wp_continue));
    }

    @Override
    public final void onStateChanged(int newState)
    {
        // A state of 0 is treated as started and logged with code 5005; any other value is treated
        // as stopped and logged with code 5006.
        if(newState == 0)
        {
            Context context = CommonUtils.getAppContext();
            SyncController.getInstance().applyState(2, 0, null);
            PolicyLog.logWarnCodeIfEnabled(context, 5, 5005, null, R.string.antiphishing_start_scan);
        } else
        {
            Context context = CommonUtils.getAppContext();
            SyncController.getInstance();
            // The status flag is cleared only when the policy is enabled; the stop log entry is
            // written either way.
            if(SyncController.isPolicyEnabled())
                SyncController.getInstance().setStatusFlag(false);
            PolicyLog.logWarnCodeIfEnabled(context, 5, 5006, null, R.string.antiphishing_stop_scan);
        }
    }

    @Override
    public final void onUrlBlocked(String url)
    {
        int blockedCount = getSettings().getBlockedAccount();
        // The counter wraps to 0 instead of overflowing to a negative value: MAX_VALUE becomes 0,
        // while 7 becomes 8.
        if(Integer.MAX_VALUE == blockedCount)
            blockedCount = 0;
        else
            blockedCount++;
        getSettings().setBlockedAccount(blockedCount);
    }

    public final void setProtectionEnabled(boolean enabled, String triggerType)
    {
        getSettings().setUrlReputationEnabled(Boolean.valueOf(enabled));
        // The value passed on is read back from the settings rather than taken from the argument.
        CommonUtils.setWebProtection(getSettings().getUrlReputationEnabled().booleanValue(), triggerType);
    }

    @Override
    public final void onUrlChecked(String uri)
    {
        PolicyLog.logDebug("WebProtectionService in onNewPage =>" + uri);
        if(uri != null && uri.startsWith("file:///"))
        {
            Context context = CommonUtils.getAppContext();
            String message = context.getString(R.string.antiphishing_local_redirect) + uri;
            PolicyLog.logNoticeIfEnabled(context, 5, 5007, null, message);
        }
    }

    public final WebProtectionSettings getSettings()
    {
        // Fetched once; if SettingsManager returns null, the fetch is tried again on the next
        // call.
        if(settings == null)
            settings = SettingsManager.getInstance().getWebProtectionSettings();
        return settings;
    }

    private static WebProtectionHandler instance;
    private WebProtectionSettings settings;
}
