/*
 * Runnable that swaps the splash activity for the root navigation screen.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Posted by SplashActivity: leaves the splash for the root navigation, which picks enrollment or
 * the start screen.
 */
final class SplashNavigator implements Runnable {
	final Activity activity;

	SplashNavigator(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.startActivity(new Intent(activity, RootNavigationActivity.class));
		// Finishing removes the splash from the back stack, so Back won't return to it.
		activity.finish();
	}
}
