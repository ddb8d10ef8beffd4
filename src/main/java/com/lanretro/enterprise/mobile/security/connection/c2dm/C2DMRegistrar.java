package com.lanretro.enterprise.mobile.security.connection.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;

public final class C2DMRegistrar
{
  /**
   * Construct an Intent with a REGISTER action and initiate the registration with the GSF.
   * 
   * @param context Context
   */
  public static void register(final Context context)
  {
    //Build an intent with a REGISTER action and pass it to the GSF.
    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
    // The REGISTER intent is addressed to the GSF package, so startService resolves only to that
    // package's service.
    registrationIntent.setPackage("com.google.android.gsf");

    //Build a dummy pending intent that identifies this application.
    registrationIntent.putExtra("app", 
          PendingIntent.getBroadcast(context, 0, new Intent(), 0));

    //Add sender id to registration intent.
    registrationIntent.putExtra("sender", SettingsManager.getInstance().getC2dmRegistration().getC2dmEmailAddress());

    //Start the registration.
    context.startService(registrationIntent);
  }

  /**
   * save the registration status text
   * @param context android.content.Context
   * @param status status text of the last registration reply
   */
  public static void setStatus(Context context, String status)
  {
    // Stored in the C2DM registration settings apart from the C2DM account that register sends.
    SettingsManager.getInstance().getC2dmRegistration().setRegistrationReason(status);
  }

  /**
   * whether a sender is stored
   * @param context android.content.Context
   * @return boolean
   */
  public static boolean hasSender(Context context)
  {
    // An empty sender means not registered. getC2dmEmailAddress must not return null, or equals throws
    // a NullPointerException.
    return ! SettingsManager.getInstance().getC2dmRegistration().getC2dmEmailAddress().equals("");
  }

  /**
   * clear registrationId
   * @param context android.content.Context
   */
  public static void clearRegistrationId(Context context)
  {
    // Only the registration id is cleared. The sender is kept, so hasSender still reports
    // true.
    SettingsManager.getInstance().getC2dmRegistration().setRegistrationId("");
  }

  /**
   * clear the registration status text
   * @param context android.content.Context
   */
  public static void clearStatus(Context context)
  {
    // Status and sender are separate settings. Clearing the status leaves hasSender
    // unchanged until clearSender runs.
    SettingsManager.getInstance().getC2dmRegistration().setRegistrationReason(""); 
  }

  /**
   * clear sender
   * @param context android.content.Context
   */
  public static void clearSender(Context context)
  {
    SettingsManager.getInstance().getC2dmRegistration().setC2dmEmailAddress("");
  }

  /**
   * @return the stored registration status text
   */
  public static String getStatus(Context context)
  {
    return SettingsManager.getInstance().getC2dmRegistration().getRegistrationReason();
  }


}
