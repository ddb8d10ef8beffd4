/*
 * Remote command that takes no arguments. It calls the static unenroll routine, checks no result
 * from it, and logs success whenever the call returns normally.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.unenroll.Unenroller;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class UnenrollCommand extends Command
{
	public UnenrollCommand (String src)
	{
		super(src);
	}
	
	@Override
	public final void execute(Context context)
	{
		Unenroller.unenroll();
		PolicyLog.logInfoText(context, 7, 7006, source, context.getResources().getString(R.string.command_unenroll_success));
	}
	

	
	@Override
	public final void setArguments(String[] arguments) 
	{
		return;
	}
}
