/*
 * Remote lock command. setArguments stores a passcode and a message, then execute sets the
 * passcode through the device admin manager. Only if that succeeds does it set the anti-theft
 * screen text; it logs success or failure either way.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class LockCommand extends Command
{
	private String passcode =  "";
	private String lockMessage = "";
	
	public LockCommand (String src)
	{
		super(src);
	}
	
	@Override
	public final void execute(Context context)
	{
		// An empty passcode means setArguments got no valid first argument: nothing is locked and
		// the failure is logged.
		if (!passcode.equals(""))
		{
			DeviceAdminManager adminManager = new DeviceAdminManager(context);
			// resetPassword returns a boolean, and on false the screen text is left as it was.
			if (adminManager.resetPassword(passcode))
			{
				SettingsManager.getInstance().getSmsAntiTheft().setScreenText(lockMessage);
				PolicyLog.logInfoText(context, 7, 7001, source, context.getResources().getString(R.string.command_lock_success));
			}
			else
			{
				PolicyLog.logInfoText(context, 7, 7002, source, context.getResources().getString(R.string.command_lock_fail));
			}
		}
		else
		{
			PolicyLog.logInfoText(context, 7, 7002, source, context.getResources().getString(R.string.command_lock_fail));
		}
	}
	
	@Override
	public final void setArguments(String[] arguments)
	{
		// A first argument such as 123 is too short and is ignored, so passcode stays empty and
		// execute logs failure. An argument of 1234 is stored, with arguments[1] kept as the
		// message.
		if (isValidArg(arguments[0]))
		{
			passcode = arguments[0];
			lockMessage = arguments[1];
		}
	}
}
