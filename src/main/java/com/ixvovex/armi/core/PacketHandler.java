/*
 * Runs a worker thread that drains the inbound PacketQueue, reads each packet's dispatch record
 * and routes it by type. Invocations and notifications are pushed onto the outbound queue for
 * handling elsewhere. Errors and results are handed straight to DirectDispatch on this thread.
 * Packets whose record cannot be read, or whose type is unknown, are destroyed. startProcessing
 * must come before stopProcessing, since stopProcessing joins the thread that startProcessing
 * creates.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacketExtractor;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketHandler implements Runnable
{
    private static Logger logger = LoggerFactory.getLogger(PacketHandler.class);

    /**
     * Both queues are shared with other threads, while the DirectDispatch is created here and used
     * only from run.
     */
    PacketHandler(PacketQueue packetQueueIn, PacketQueue packetQueueOut, Engine theEngine)
    {
        m_PacketQueueIn = packetQueueIn;
        m_PacketQueueOut = packetQueueOut;
        m_DirectDispatch = new DirectDispatch(theEngine);
    }

    @Override
    public void run()
    {
        logger.trace("enter run");
        // One holder is reused for every pop; each successful pop overwrites it with the next
        // entry.
        AtomicReference<DispatchData> ar = new AtomicReference<DispatchData>();
        while (m_PacketQueueIn.pop(ar))
        {
            DispatchData dd = ar.get();
            IPacketExtractor pe;
            try
            {
                // Any exception while reading the dispatch record drops the packet and moves on to
                // the next one, so one malformed packet does not end the loop.
                pe = dd.packet.getPacketExtractor();
                pe.enterScope(DispatchIds.Field.Names);
                dd.di = pe.extractRecord(DispatchIds.Field.ID.Dispatch, null, DispatchInfoHack.class);
            }
            catch (Exception ex)
            {
                logger.error("dispatching information could not be extracted, discarding packet");
                dd.packet.destroy();
                continue;
            }
            // Reached only after a successful extraction, so the scope opened above is closed once
            // for each kept packet.
            pe.leaveScope();

            // the packet type decides whether it is queued for later handling or dispatched directly
            switch (dd.di.type)
            {
            case DispatchInfoType.typeInvokeS:
            case DispatchInfoType.typeNotifyS:
            case DispatchInfoType.typeInvoke:
            case DispatchInfoType.typeNotify:
                m_PacketQueueOut.push(dd);
                break;

            case DispatchInfoType.typeError:
            case DispatchInfoType.typeResult:
                // Replies are dispatched here on the handler thread instead of being queued.
                m_DirectDispatch.dispatch(dd.packet, dd.ctx, dd.di);
                break;
            default:
                logger.error("discarding packet of unknown type '\\" + dd.di.type + "'");
                dd.packet.destroy();
                break;
            }
        }
        logger.trace("leave run");
    }

    void startProcessing()
    {
        logger.trace("Start Processing");
        // The name includes the thread's id so that several handlers can be told apart in the
        // logs.
        m_Thread = new Thread(this);
        m_Thread.setName("PacketHandler[" + m_Thread.getId() + "]");
        m_Thread.start();
        logger.trace("Started Processing");
    }

    void stopProcessing()
    {
        logger.trace("Stopping with processing");
        try
        {
            // Waits until run returns, which happens when the inbound queue is terminated.
            m_Thread.join();
            m_Thread = null;
        }
        catch (InterruptedException ex)
        {
            // On interrupt the thread reference is kept, because the worker may still be running.
            logger.error("StopProcessing '" + ex + "'");
        }
        logger.trace("Stopped processing");
    }

    private Thread m_Thread;
    private PacketQueue m_PacketQueueIn;
    private PacketQueue m_PacketQueueOut;

    private DirectDispatch m_DirectDispatch;
}
