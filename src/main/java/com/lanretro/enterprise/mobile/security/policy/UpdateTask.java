/*
 * Carries a context and flag onto the worker thread that PolicyUpdater.startUpdate creates, and
 * runs updatePolicy with the flag as isKCA.
 */
package com.lanretro.enterprise.mobile.security.policy;

import android.content.Context;

final class UpdateTask implements Runnable {

    final Context context;
    final boolean force;

    UpdateTask(Context context, boolean force) {
        this.context = context;
        this.force = force;
    }

    @Override
    public final void run() {
        PolicyUpdater.updatePolicy(this.context, this.force);
    }

}
