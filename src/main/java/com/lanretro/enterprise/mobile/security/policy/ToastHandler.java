/*
 * Passes toast text from PolicyUpdater to the ScreenController listener, but only for the three
 * policy toast resource ids; any other what value is ignored.
 */
package com.lanretro.enterprise.mobile.security.policy;

import android.os.Handler;
import android.os.Message;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenController;

final class ToastHandler extends Handler {

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == R.string.policy_get_fail_toast
                || msg.what == R.string.policy_update_success_toast
                || msg.what == R.string.policy_get_notmodified_toast) {
            // obj must hold a String, or the cast throws.
            ScreenController.getInstance().notifyListener((String) msg.obj);
        }
    }

}
