/*
 * Runs each start intent of CollectorService on the service's background looper by handing it,
 * with the service's context Service, to the shared CollectorController.
 */
package com.lanretro.enterprise.mobile.security.collector;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class CollectorHandler extends Handler {
	final CollectorService service;
	
	public CollectorHandler(CollectorService service, Looper looper){
		super(looper);
    	this.service = service;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		Intent intent = (Intent)msg.obj;
		service.collector.handleIntent(service.service, intent);		
	}
}
