/*
 * Wraps one worker thread that pops DispatchData entries from a shared queue and passes each
 * packet, dispatch context and dispatch info to its own DirectDispatch until pop returns false.
 */
package com.ixvovex.armi.core;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DispatcherThread implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(DispatcherThread.class);

    private Thread m_Thread = null;
    private DirectDispatch m_DirectDispatch;
    private PacketQueue m_PacketQueue;

    DispatcherThread(PacketQueue packetQueue, Engine theCore) {
        m_DirectDispatch = new DirectDispatch(theCore);
        m_PacketQueue = packetQueue;
    }

    @Override
    public void run() {
        logger.trace("enter run");

        // A single holder is reused across iterations, and each entry is read from it after pop
        // returns true.
        AtomicReference<DispatchData> ar = new AtomicReference<>();
        while (m_PacketQueue.pop(ar)) {
            DispatchData dd = ar.get();
            m_DirectDispatch.dispatch(dd.packet, dd.ctx, dd.di);
        }

        logger.trace("leave run");
    }

    void startProcessing() {
        logger.trace("startProcessing");
        m_Thread = new Thread(this);
        // The name uses the new thread's id, which is already assigned before start.
        m_Thread.setName("DispatcherThread[" + m_Thread.getId() + "]");
        m_Thread.start();
    }

    void stopProcessing() {
        logger.trace("stopProcessing");
        try {
            // Blocks until run returns. On interruption the thread reference is kept and the error
            // is only logged.
            m_Thread.join();
            m_Thread = null;
        } catch (InterruptedException ex) {
            logger.error("stopProcessing '" + ex + "'");
        }
    }
}
