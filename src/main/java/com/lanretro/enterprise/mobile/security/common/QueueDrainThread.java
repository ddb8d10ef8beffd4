/*
 * Drains the shared EventQueue by executing tasks one at a time until dequeue returns null. That
 * final call clears the queue's thread reference, so the next enqueue starts a new drain thread.
 */
package com.lanretro.enterprise.mobile.security.common;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

final class QueueDrainThread extends Thread {

    final EventQueue queue;

    QueueDrainThread(EventQueue queue)
    {
        super();
        this.queue = queue;
    }

    public final void run()
    {
        for(EventTask task = queue.dequeue(); task != null; task = queue.dequeue())
        {
            PolicyLog.logDebug("do event: " + task);
            task.execute();
        }

    }
}
