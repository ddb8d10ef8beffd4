/*
 * Remote command that takes no arguments. It starts this app's inventory service with location
 * marked as not prepared, then starts the log-upload service, and logs success.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class InventoryCommand extends Command
{
	public InventoryCommand (String src)
	{
		super(src);
	}
	
	@Override
	public final void execute(Context context)
	{
		Intent intent = new Intent("com.lanretro.enterprise.mobile.security.inventory");
		// setPackage limits the action to components in this app's own package.
		intent.setPackage(context.getPackageName());
		intent.putExtra("isLocationPrepared", false);
		context.startService(intent);
		
		intent = new Intent("com.lanretro.enterprise.mobile.security.uploadlog");
		intent.setPackage(context.getPackageName());
		context.startService(intent);
		
		// Success is logged once both starts are requested, because startService returns without
		// waiting for either service.
		PolicyLog.logInfoText(context, 7, 7007, source, context.getResources().getString(R.string.command_inventory_update_success)); 
	}
	
	@Override
	public final void setArguments(String[] arguments)
	{
		return;
	}
}
