/*
 * Starts a Callback on its own new named TaskThread and returns at once. runInBackground is
 * static, so the lazily created singleton holds no state and is not needed to call it.
 */
package com.lanretro.enterprise.mobile.security.common;

public final class BackgroundRunner {

    private static BackgroundRunner instance = null;

    private BackgroundRunner()
    {
    }

    public static synchronized BackgroundRunner getInstance()
    {
        if(instance == null)
        {
            instance = new BackgroundRunner();
        }
        return instance;
    }

    public static void runInBackground(Callback item, String threadName)
    {
        TaskThread thread = new TaskThread(item, threadName);
        thread.start();
    }
}
