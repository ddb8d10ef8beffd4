/*
 * Starts a settings sync on a new thread when a policy-update broadcast applies to this device.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;

public class PolicyUpdateReceiver extends BroadcastReceiver {

	public PolicyUpdateReceiver() {}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		if(intent != null && "com.lanretro.enterprise.mobile.security.policyupdate".equals(intent
		        .getAction()))
		{
		    
		    String resourceId = intent.getStringExtra("ResourceID");
		    boolean isLocalUpdate = intent.getBooleanExtra("Local", false);
		    // The update applies when it is local, carries no resource id, or names the current
		    // account key; updates for other accounts are ignored.
		    if (isLocalUpdate || TextUtils.isEmpty(resourceId) || CommonUtils.isCurrentAccountKey(resourceId))
		    {
		         new Thread(new PolicyUpdateSyncTask(this), "PolicyUpdateSyncAll").start();
		    }
		}
	}

}
