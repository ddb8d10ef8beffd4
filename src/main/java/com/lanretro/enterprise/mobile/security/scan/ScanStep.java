package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;

/**
 * Default step: always active and ready, and reset() does nothing unless a subclass overrides it.
 */
class ScanStep {
	
	protected Context context = null;
	protected ScanNotifier runner = null;
	protected int progress = 0;
	
	public ScanStep(Context ctx, ScanNotifier runner) {
		this.context = ctx;
		this.runner = runner;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public boolean isActive() {
		boolean retval = true;
		return retval;
	}
	
	public void reset() {
	}
	
	public boolean isReady() {
    	return true;
    }
    
}
