/*
 * Plain help screen that only shows the help layout without a title bar.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.lanretro.enterprise.mobile.security.R;

public class HelpActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
	}
}
