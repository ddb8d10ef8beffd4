package com.lanretro.enterprise.mobile.security.unenroll;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;

/**
 * Unenrolls the agent on a background thread.
 */
public final class Unenroller
{

  private static boolean running = false;

  // Returns the previous value, so a caller can test and set the flag in one step.
  static synchronized boolean setRunning(boolean value) {
    boolean previous = running;
    running = value;
    return previous;
  }

  static synchronized boolean isRunning() {
    return running;
  }

  /**
   * Does nothing when not enrolled. Otherwise each call starts a new thread, and UnenrollRunnable
   * skips the work if another run holds the flag.
   */
  public static void unenroll()
  {
      if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
	  Thread thread = new Thread(new UnenrollRunnable(), "UnenrollHandler");
	  thread.start();
      }
  }
}
