/*
 * Runnable that PolicyUpdateReceiver starts on its own thread, so that SettingsManager.start()
 * runs away from the broadcast callback.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;

final class PolicyUpdateSyncTask implements Runnable
{
    final PolicyUpdateReceiver receiver;
    PolicyUpdateSyncTask(PolicyUpdateReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        SettingsManager.getInstance().start();
    }
}
