package com.lanretro.enterprise.mobile.security.common;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide priority queue drained by one background thread, which enqueue starts on demand.
 */
public final class EventQueue
{

    private static EventQueue instance = null;
    private List events;
    private Thread queueThread;
    private ReentrantReadWriteLock rwLock;
    private Lock writeLock;

    private EventQueue()
    {
        rwLock = new ReentrantReadWriteLock();
        writeLock = rwLock.writeLock();
        events = new ArrayList();
    }   

    public static synchronized EventQueue getInstance()
    {
        if(instance == null)
        {
            instance = new EventQueue();
        }
        return instance;
    }

    // Events are kept ordered by descending priority value and taken from the tail,
    // so lower values run first; a task whose priority is already queued is dropped.
    public final void enqueue(EventTask t)
    {
        int taskPriority = t.getPriority();
        
        writeLock.lock();
        try {
            // Scan from the tail for the first entry with a higher priority value. Example: [5, 3,
            // 1] plus 2 stops at 3 (index 1) and inserts at index 2, giving [5, 3, 2, 1].
            int eventToDoInsertionIndex = events.size() - 1;
            
            do {
                if (eventToDoInsertionIndex < 0) {
                    eventToDoInsertionIndex = -1;
                    break;
                }
                
                EventTask eventToDo = (EventTask)events.get(eventToDoInsertionIndex);
                
                int eventToDoPriorityValue = eventToDo.getPriority();
                if (taskPriority == eventToDoPriorityValue) {
                    // Returns without starting a drain thread; the entry already holding this
                    // priority stays queued.
                    return;
                } else {
                    if (eventToDoPriorityValue > taskPriority) {
                        break;
                    }
                }
     
                eventToDoInsertionIndex--;
                
            } while (true);
            
            
            events.add(eventToDoInsertionIndex + 1, t);
           
            PolicyLog.logDebug("add "+ t +" to do eventQueue"); 
            // A new drain thread is started only when none exists, the previous one has
            // finished, or it found the queue empty (dequeue then cleared queueThread).
            if ((queueThread != null && queueThread.isAlive())) {
                
                return;
            }          
            
            PolicyLog.logDebug("eventThread starts");
            queueThread = new QueueDrainThread(this);
            queueThread.setName("SymEventQueue");
            queueThread.start();
        } finally {
            writeLock.unlock();
        }
    }

    public final EventTask dequeue()
    {
        EventTask task = null;
        
        writeLock.lock();
        try {
            int taskIndex = events.size();
            if(taskIndex > 0)
            {
                // The tail holds the lowest priority value. An empty queue yields null, which ends
                // the drain thread.
                task = (EventTask)events.get(taskIndex - 1);
                events.remove(taskIndex - 1);
            }
            else
            {
                // The drain thread ends now: the next enqueue starts a new one.
                queueThread = null;
            }
        } finally {
            writeLock.unlock();
        }
        
        return task;        

    }

}
