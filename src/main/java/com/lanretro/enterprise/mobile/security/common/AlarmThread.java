/*
 * Runs one alarm dispatch on a named thread. The constructor reads the alarm_type extra from the
 * intent, defaulting to 0 when it is absent, and run logs the type and passes it to
 * AlarmDispatcher.
 */
package com.lanretro.enterprise.mobile.security.common;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class AlarmThread extends ContextThread {

    private int alarmType;

    public AlarmThread(Context context, Intent intent) 
    {
        super(context);
        setName("SymAlarmThread");
        alarmType = intent.getIntExtra("alarm_type", 0);
    }

    public final void run()
    {
        PolicyLog.logDebug("alarm in thread : " + alarmType);
        AlarmDispatcher.getInstance().dispatch(alarmType);
    }
}
