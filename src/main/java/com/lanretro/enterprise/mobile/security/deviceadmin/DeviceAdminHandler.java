/*
 * Handles device admin callbacks. A disable request returns the screen controller's text, and
 * disabling the admin unenrolls the agent and logs it. A successful password entry clears any lock
 * set through DeviceAdminManager.
 */
package com.lanretro.enterprise.mobile.security.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;
import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.unenroll.Unenroller;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;

public class DeviceAdminHandler extends DeviceAdminReceiver
{
  @Override
  public CharSequence onDisableRequested(Context context, Intent intent)
  {
    return ScreenController.getInstance().getText();
  }
  
  @Override
  public void onDisabled(Context context, Intent intent)
  {
    // unenroll only starts a background thread when enrolled, so the log entry below can be
    // written before the unenroll steps finish.
    Unenroller.unenroll();
    PolicyLog.logInfoText(context, 8, 8002,
                            CommonUtils.getAccountKey(), StringResources.getStringOrEmpty(context, R.string.agent_unenrolled_from_user));
  }

  @Override
  public void onPasswordSucceeded(Context context, Intent intent)
  {
    super.onPasswordSucceeded(context, intent);
    DeviceAdminManager deviceAdminManager = new DeviceAdminManager(context);
    // The lock is cleared only when one is currently set.
    if (deviceAdminManager.isLocked()) {
      deviceAdminManager.clearLock();
    }
  }
}
