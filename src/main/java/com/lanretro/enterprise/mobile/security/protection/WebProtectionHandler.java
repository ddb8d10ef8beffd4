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
        if(newState == 0)
        {
            Context context = CommonUtils.getAppContext();
            SyncController.getInstance().applyState(2, 0, null);
            PolicyLog.logWarnCodeIfEnabled(context, 5, 5005, null, R.string.antiphishing_start_scan);
        } else
        {
            Context context = CommonUtils.getAppContext();
            SyncController.getInstance();
            if(SyncController.isPolicyEnabled())
                SyncController.getInstance().setStatusFlag(false);
            PolicyLog.logWarnCodeIfEnabled(context, 5, 5006, null, R.string.antiphishing_stop_scan);
        }
    }

    @Override
    public final void onUrlBlocked(String url)
    {
        int numOfBlockedAccount = getState().getBlockedAccount();
        if(java.lang.Integer.MAX_VALUE == numOfBlockedAccount)
            numOfBlockedAccount = 0;
        else
            numOfBlockedAccount++;
        getState().setBlockedAccount(numOfBlockedAccount);
    }

    public final void reportBlocked(boolean singlePage, String badPage)
    {
        getState().setUrlReputationEnabled(Boolean.valueOf(singlePage));
        CommonUtils.setWebProtection(getState().getUrlReputationEnabled().booleanValue(), badPage);
    }

    @Override
    public final void onUrlChecked(String uri)
    {
        PolicyLog.logDebug((new StringBuilder("WebProtectionService in onNewPage =>")).append(uri).toString());
        if(uri != null && uri.startsWith("file:///"))
        {
            Context context = CommonUtils.getAppContext();
            String str = (new StringBuilder(String.valueOf(context.getString(R.string.antiphishing_local_redirect)))).append(uri).toString();
            PolicyLog.logNoticeIfEnabled(context, 5, 5007, null, str);
        }
    }

    public final WebProtectionSettings getState()
    {
        if(settings == null)
            settings = SettingsManager.getInstance().getWebProtectionSettings();
        return settings;
    }

    private static WebProtectionHandler instance;
    private WebProtectionSettings settings;
}
