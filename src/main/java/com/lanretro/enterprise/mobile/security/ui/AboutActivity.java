/*
 * Shows the about screen. It formats the app version into the about_version string and sets the
 * shared title bar to this screen's text and icon.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.util.StringResources;

public class AboutActivity extends CustomTitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Requested before setContentView, because window features must be requested before any
		// content is added.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		String versionString = CommonUtils.getAppVersion();
		final TextView appVersionLabel = (TextView) findViewById(R.id.tv_about_version);
		appVersionLabel.setText(StringResources.getFormattedString(
				getApplicationContext(), R.string.about_version, versionString));
		
		// Both ids are non-null, so setTitleAndIcon shows the title and icon and hides the logo.
		int textId = R.string.about_navigation_title;
		int iconId = R.drawable.about_titlebar;
		setTitleAndIcon(textId, iconId);
	}

}
