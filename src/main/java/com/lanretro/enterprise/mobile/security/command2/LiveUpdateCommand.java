/*
 * Remote command that takes no arguments. It asks this app's live-update service to run and logs
 * success as soon as the request is sent, not when the update ends.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class LiveUpdateCommand extends Command
{
	public LiveUpdateCommand (String src)
	{
		super(src);
	}
	
	@Override
	public final void execute(Context context)
	{
		context.startService(new Intent("com.lanretro.enterprise.mobile.security.liveupdate.doupdate").setPackage(context.getPackageName()));
		PolicyLog.logInfoText(context, 7, 7010, source, context.getResources().getString(R.string.command_liveupdate_success));
	}
	
	@Override
	public final void setArguments(String[] arguments)
	{
		// Any arguments are ignored.
		return;
	}
}
