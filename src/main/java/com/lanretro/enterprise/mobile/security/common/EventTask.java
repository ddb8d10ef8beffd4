/*
 * Unit of work for EventQueue: matches selects it by alarm type, and priority orders it.
 */
package com.lanretro.enterprise.mobile.security.common;

public interface EventTask {
	
    public abstract void execute();

    public abstract int getPriority();

    public abstract boolean matches(int alarmType);
}
