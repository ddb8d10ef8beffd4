/*
 * Remote alarm command. setArguments parses a duration and a repeat count, then execute
 * reconfigures the shared alarm sound with them, starts it, and logs whether it started.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.remote.AlarmSound;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class ScreamCommand extends Command
{
	private int screamRepeats = 0;
	private int screamDuration = 0;
	
	public ScreamCommand (String src)
	{
		super(src);
	}
	
	

	@Override
	public final void execute(Context context)
	{
		// If either value is zero, for example after an unparsable argument, execute does nothing
		// and logs nothing.
		if (screamRepeats != 0 && screamDuration != 0)
		{
			AlarmSound alarmSound = AlarmSound.getInstance(context);
			// The sound is stopped before it is reconfigured, so a sound already playing is
			// replaced by the new settings.
			alarmSound.stop();
			alarmSound.configure(screamDuration, screamRepeats);
			if (alarmSound.startSound())
			{
				PolicyLog.logInfoText(context, 7, 7003, source, context.getResources().getString(R.string.command_scream_success));
			}
			else
			{
				PolicyLog.logInfoText(context, 7, 7004, source, context.getResources().getString(R.string.command_scream_fail));
			}
		}
	}
	
	// duration in seconds, then repeat count; invalid numbers become 0
	@Override
	public final void setArguments(String[] arguments)
	{
		try
		{
			// Seconds become milliseconds, so an argument of 5 gives 5000.
			screamDuration = Integer.parseInt(arguments[0]) * 1000;
		}
		catch (NumberFormatException nfe)
		{
			screamDuration = 0;
		}
		
		try
		{
			screamRepeats = Integer.parseInt(arguments[1]);
		}
		catch (NumberFormatException nfe)
		{
			screamRepeats = 0;
		}
	}
}
