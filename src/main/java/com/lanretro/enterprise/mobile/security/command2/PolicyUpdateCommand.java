/*
 * Remote command that takes no arguments. It starts this app's policy service, writes a debug
 * line, and logs success once the start is requested.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class PolicyUpdateCommand extends Command
{
	public PolicyUpdateCommand (String src)
	{
		super(src);
	}
	
	@Override
	public final void execute(Context context)
	{
		Intent srvIntent = new Intent("com.lanretro.enterprise.mobile.security.policy");
		srvIntent.setPackage(context.getPackageName());
		PolicyLog.logDebug("remote update");
		// The success entry does not depend on what the service later does.
		context.startService(srvIntent);
		PolicyLog.logInfoText(context, 7, 7008, source, context.getResources().getString(R.string.command_policy_update_success));
	}
	
	@Override
	public final void setArguments(String[] arguments)
	{
		return;
	}
}
