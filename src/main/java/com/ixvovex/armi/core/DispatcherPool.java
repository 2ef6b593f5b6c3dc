/*
 * Runs a two-stage pipeline of worker threads. dispatch only pushes a packet and its context onto
 * the raw queue, a PacketHandler is given both the raw and processed queues, and poolSize
 * DispatcherThreads consume the processed queue. stopProcessing must follow startProcessing, since
 * it uses the handler created there.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DispatcherPool {
    private static Logger logger = LoggerFactory.getLogger(DispatcherPool.class);

    private ArrayList<DispatcherThread> m_Dispatchers;
    private PacketHandler m_PacketHandler;
    private PacketQueue m_Raw;
    private PacketQueue m_Processed;

    DispatcherPool() {
        m_Dispatchers = new ArrayList<>();
        m_Raw = new PacketQueue();
        m_Processed = new PacketQueue();
    }

    void startProcessing(Engine theCore, int poolSize) {
        logger.trace("startProcessing( " + poolSize + " )");
        int i;

        // Dispatchers are created and started before the PacketHandler, so consumers of the
        // processed queue are running first.
        for (i = 0; i < poolSize; i++)
            m_Dispatchers.add(new DispatcherThread(m_Processed, theCore));
        for (i = 0; i < m_Dispatchers.size(); i++)
            m_Dispatchers.get(i).startProcessing();

        m_PacketHandler = new PacketHandler(m_Raw, m_Processed, theCore);
        m_PacketHandler.startProcessing();
    }

    void stopProcessing() {
        logger.trace("stopProcessing()");
        int i;

        // Queues are terminated before the joins, because DispatcherThread.run returns only once
        // pop reports false.
        m_Raw.terminate();
        m_Processed.terminate();

        m_PacketHandler.stopProcessing();
        m_PacketHandler = null;

        for (i = 0; i < m_Dispatchers.size(); i++)
            m_Dispatchers.get(i).stopProcessing();
        m_Dispatchers.clear();
    }

    public void dispatch(IPacket packet, IDispatchContext dispatchContext) {
        logger.trace("dispatch");
        m_Raw.push(packet, dispatchContext);
    }
}
