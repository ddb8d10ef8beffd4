/*
 * Remote command that takes no arguments. It starts a malware scan through the shared utility and
 * logs success right after the request.
 */
package com.lanretro.enterprise.mobile.security.command2;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class ScanCommand extends Command
{
	public ScanCommand (String src)
	{
		super(src);
	}
	
	@Override
	public final void execute(Context context)
	{
		// Type 5 is the value ScanTask's log switch maps to the remote scan entry.
		CommonUtils.startMalwareScan(context, 5); // remote scan
		PolicyLog.logInfoText(context, 7, 7009, source, context.getResources().getString(R.string.command_scan_success));
	}
	

	
	@Override
	public final void setArguments(String[] arguments)
	{
		return;
	}
}
