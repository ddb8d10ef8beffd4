/*
 * Runs C2DM intents on the IntentService worker thread rather than inside a receiver.
 * handleBroadcast sends a broadcast intent to the C2DMManager service. That service's
 * onHandleIntent then picks a subclass hook by action: REGISTRATION goes to onRegistration,
 * RECEIVE goes to onMessage, and RETRY starts a new registration through C2DMRegistrar.
 */
package com.lanretro.enterprise.mobile.security.connection.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.c2dm.C2DMManager;

/**
 * Base of the service that handles the C2DM broadcasts off the receiver's thread.
 */
public abstract class C2DMBaseReceiver extends IntentService
{
  public C2DMBaseReceiver()
  {
    super("C2DMHandler");
  }

  /**
   * Hands a C2DM broadcast to the C2DMManager service.
   *
   * @param context - A Context object of the application environment.
   * @param intent - The REGISTRATION, RECEIVE or RETRY intent that was broadcast.
   */
  public static void handleBroadcast(Context context, Intent intent)
  {
    // Retargets the caller's own intent rather than a copy, so its action and extras reach the
    // service unchanged.
    intent.setClass(context, C2DMManager.class);
    context.startService(intent);
  }

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onRegistration(Context context, Intent intent);

  @Override
  protected final void onHandleIntent(Intent intent)
  {
    String action = intent.getAction();
    // An intent with no action, or with any other action, matches none of these tests and is
    // ignored.
    if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
    {
      onRegistration(this, intent);
    }
    else if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
    {
      onMessage(this, intent);
    }
    else if ("com.google.android.c2dm.intent.RETRY".equals(action))
    {
      C2DMRegistrar.register(this);
    }
  }
}
