package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;
import android.text.TextUtils;

/**
 * Base for remote commands. Each subclass passes source as the origin field of every log entry it
 * writes.
 */
public abstract class Command
{
	String source = "";
	
	public abstract void execute(Context context);
	

	
	// an argument must have at least 4 characters
	public static boolean isValidArg(String arg)
	{
		boolean result = true;
		
		if (TextUtils.isEmpty(arg) || arg.length() < 4)
		{
			result = false;
		}
		
		return result;
	}
	
	// set the command's arguments
	public abstract void setArguments(String[] arguments);
	
	public Command (String src)
	{
		source = src;
	}
	
	
	
}
