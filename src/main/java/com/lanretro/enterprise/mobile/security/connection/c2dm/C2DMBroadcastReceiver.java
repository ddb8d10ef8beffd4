package com.lanretro.enterprise.mobile.security.connection.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;

public class C2DMBroadcastReceiver extends BroadcastReceiver
{
  /**
   * Called by the framework for a broadcast this receiver is registered for.
   * The intent is only handled while the agent is enrolled.
   *
   * @param context - A Context object of the application environment.
   * @param intent - An Intent object representing the intent that was broadcast.
   */
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // Broadcasts that arrive while the agent is not enrolled are ignored and get no result code,
    // so nothing is handled after unenrollment.
    if (SettingsManager.getInstance().getGlobalSettings().getEnrollment())
    {
      C2DMBaseReceiver.handleBroadcast(context, intent);

      setResult(Activity.RESULT_OK, null, null);
    }
  }
}
