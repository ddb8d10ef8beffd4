/*
 * Upgrade prompt whose install and postpone buttons are wired to UpgradeInstallListener and
 * UpgradeCloseListener.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

public class UpgradeActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature is requested before setContentView, as Android requires.
		setContentView(R.layout.upgrade);
		
		((Button) findViewById(R.id.btn_upgrade_upgrade)).setOnClickListener(new UpgradeInstallListener(this));
		((Button) findViewById(R.id.btn_upgrade_postpone)).setOnClickListener(new UpgradeCloseListener(this));
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Closes itself on every resume while the device is not enrolled.
        if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            finish();
        }
    }
}
