/*
 * Entry dispatcher with no layout of its own. It opens the start screen through ActivityRouter
 * when device admin is active and the global settings report enrollment, and opens
 * EnrollmentActivity otherwise.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;

public class RootNavigationActivity extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        DeviceAdminManager adminManager = new DeviceAdminManager(this);
        if (adminManager.isAdminActive() && SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            ActivityRouter.launchStartScreen(this);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, EnrollmentActivity.class);
            startActivity(intent);
        }
        // Finished in both branches so it does not stay on the back stack.
        finish();
    }

}
