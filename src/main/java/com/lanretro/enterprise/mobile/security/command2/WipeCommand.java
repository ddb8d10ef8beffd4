/*
 * Remote wipe command. The wipe code starts as the anti-theft default password and setArguments
 * can replace it. execute sets the screen text, passes the code to the data wiper, and logs
 * success.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;
import com.lanretro.enterprise.mobile.security.remote.DataWiper;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class WipeCommand extends Command
{
	private String wipeCode;
	private String wipeMessage;
	
	public WipeCommand(String src)
	{
		super(src);
		SettingsManager.getInstance().getSmsAntiTheft();
		// With this default, execute can wipe even if setArguments never stored a code, as long as
		// the default is not empty.
		wipeCode = SmsAntiTheft.getDefaultPassword();
		wipeMessage = "";
	}
	

	@Override
	public final void execute(Context context)
	{
		if (!wipeCode.equals(""))
		{
			// set wipe message here
			SettingsManager.getInstance().getSmsAntiTheft().setScreenText(wipeMessage);
			DataWiper.getInstance().wipe(context, wipeCode);
			PolicyLog.logInfoText(context, 7, 7005, source, context.getResources().getString(R.string.command_wipe_success));
		}
	}
	
	@Override
	public final void setArguments(String[] arguments)
	{
		// A code shorter than four characters keeps the default code and the empty message.
		if (isValidArg(arguments[0]))
		{
			wipeCode = arguments[0];
			wipeMessage = arguments[1];
		}
	}

}
