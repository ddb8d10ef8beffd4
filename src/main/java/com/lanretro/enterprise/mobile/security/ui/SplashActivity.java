/*
 * Shows the splash layout and, after a fixed delay, hands control to SplashNavigator through a
 * Handler created on the main thread. The back key is swallowed so it cannot close the splash
 * early.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.lanretro.enterprise.mobile.security.R;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before SplashNavigator runs.
	 */
	private final int delayMillis = 2000;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splashmain);
	
		new Handler().postDelayed(new SplashNavigator(this), delayMillis);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
    }
}
