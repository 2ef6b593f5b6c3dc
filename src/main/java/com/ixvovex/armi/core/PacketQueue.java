/*
 * Blocking queue shared between producer threads and a consumer. push adds an entry and wakes one
 * waiter; pop waits until an entry is available or the queue is terminated. Entries come out in
 * DispatchData's natural ordering, not in insertion order.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketQueue
{
    private static Logger logger = LoggerFactory.getLogger(PacketQueue.class);

    PacketQueue()
    {
        m_Queue = new PriorityQueue<DispatchData>();
    }

    void push(IPacket packet, IDispatchContext dispatchContext)
    {
        push(new DispatchData(packet, dispatchContext));
    }

    void push(DispatchData d)
    {
        logger.trace("push");
        lock.lock();
        try
        {
            m_Queue.add(d);
            cond.signal();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns true and stores the head in d, or false once terminate has been called; after
     * termination, entries still in the queue are never returned.
     */
    boolean pop(AtomicReference<DispatchData> d)
    {
        logger.trace("pop");
        if (bTerminate)
        {
            return false;
        }
        lock.lock();
        try
        {
            while (!bTerminate && m_Queue.isEmpty())
            {
                // Waits without reacting to interrupts, so only push or terminate ends the wait.
                cond.awaitUninterruptibly();
            }

            if (bTerminate)
            {
                return false;
            }
            d.set(m_Queue.remove());
        }
        finally
        {
            lock.unlock();
        }
        return true;
    }

    void terminate()
    {
        logger.trace("terminate");
        lock.lock();
        try
        {
            bTerminate = true;
            // signalAll wakes every blocked pop, so each one sees the flag and returns false.
            cond.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    private final PriorityQueue<DispatchData> m_Queue;
    /**
     * A fair lock hands the lock to the thread that has waited longest.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Condition cond = lock.newCondition();
    private boolean bTerminate = false;
}
