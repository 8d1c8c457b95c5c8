/*
 * Acts as a reusable gate between threads: waitForEvent blocks until notifyEvent sets the ready
 * flag. The flag stays set, so later waits return at once until reset clears it, and all three
 * methods guard it by synchronizing on the same lock object.
 */
package org.dratevan.eventtracker;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Event
{
    private final static Logger logger = LoggerFactory.getLogger(Event.class);

    private boolean ready = false;
    private Lock lock;

    public Event()
    {
        lock = new ReentrantLock();
    }

    public void notifyEvent()
    {
        synchronized (lock)
        {
            ready = true;
            lock.notifyAll();
        }
    }


    public void waitForEvent()
    {
        synchronized (lock)
        {
            // The flag is checked again after every wake-up; an interrupt is logged and the thread
            // waits again rather than returning.
            while (!ready)
            {
                try
                {
                    lock.wait();
                } catch (InterruptedException e)
                {
                    // Ignore. Try to wait again
                    logger.info("waitForEvent interrupted", e);
                }
            }
        }
    }

    public void reset()
    {
        synchronized (lock)
        {
            ready = false;
        }
    }
}
