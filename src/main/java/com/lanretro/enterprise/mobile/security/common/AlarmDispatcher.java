/*
 * Keeps one process-wide list of EventTask handlers and routes alarms to them. register appends a
 * task to the list. For an alarm type, dispatch hands every registered task whose matches accepts
 * that type to the shared EventQueue, so the task runs later on the queue's drain thread and not
 * on the caller's thread. AlarmThread calls dispatch with the type it read from its intent.
 */
package com.lanretro.enterprise.mobile.security.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AlarmDispatcher {

    public static int FLAG_ONE;
    public static int FLAG_TWO;
    public static int FLAG_FOUR;
    private static AlarmDispatcher instance = null;
    private List handlers;

    private AlarmDispatcher()
    {
        handlers = new ArrayList();
    }

    public static synchronized AlarmDispatcher getInstance()
    {
        if(instance == null) {
            instance = new AlarmDispatcher();
        }
        return instance;
    }

    /**
     * Walks the handlers in registration order; the nested loops only skip tasks that do not match
     * and return once the iterator is exhausted. Example: with tasks A and B registered where only
     * B matches 1, dispatch(1) enqueues B alone.
     */
    public final void dispatch(int alarmType)
    {
        Iterator i = handlers.iterator();
        do {
        	
            EventTask eventTask;
            do
            {
                do
                {
                    if(!i.hasNext())
                    {
                        return;
                    }
                    eventTask = (EventTask)i.next();
                } while(!eventTask.matches(alarmType));
                EventQueue.getInstance().enqueue(eventTask);
            } while(true);
        } while(true);
        
    }

    public final void register(EventTask task) {
        handlers.add(task);
    }

    static {
        FLAG_ONE = 1;
        FLAG_TWO = 2;
        FLAG_FOUR = 4;
    }
}
