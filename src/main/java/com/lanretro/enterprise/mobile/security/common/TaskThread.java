/*
 * Thread that runs a given Callback's execute once, under the name passed in.
 */
package com.lanretro.enterprise.mobile.security.common;

final class TaskThread extends Thread {

    private Callback task;

    public TaskThread(Callback item, String threadName)
    {
        task = item;
        setName(threadName);
    }

    public final void run()
    {
        task.execute();
    }
}
