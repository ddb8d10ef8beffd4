package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;

/**
 * Default step: begin and finish always succeed, and run() does nothing unless a subclass
 * overrides it.
 */
class ScanStep {
	
	protected Context context = null;
	protected ScanNotifier runner = null;
	protected int targets = 0;
	
	public ScanStep(Context ctx, ScanNotifier runner) {
		this.context = ctx;
		this.runner = runner;
	}
	
	public void setTargets(int targets) {
		this.targets = targets;
	}
	
	public boolean finish() {
		return true;
	}
	
	public void run() {
	}
	
	public boolean begin() {
    	return true;
    }
    
}
