package com.ixvovex.armi.core;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IPacketReceiver;
import com.ixvovex.net4j.IChannel;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transmission of packets over a channel.
 * 
 * 
 *         This class allows sending packets over a connection or closing a
 *         connection. This is the interface exposed to the packet itself or the
 *         packet factory.
 */
class Connection implements IBaseConnection
{
    // static
    private static Logger logger = LoggerFactory.getLogger(Connection.class);

    private ConnectionStore                 m_ConnectionStore;
    private IChannel                        m_Channel;
    private DispatcherPool                  m_DispatcherPool;
    private IPacketReceiver                 m_PacketReceiver;

    private boolean                         m_bPassive;
    private String                          m_strLocalURI;
    private String                          m_strRemoteURI;
    private String                          m_strDescription;
    private PacketFactory                   m_PacketFactory;
    private AtomicReference<IPacket>        m_currentInPacket;

    /**
     * This fair lock guards the outgoing queue and m_bShuttingDown, and also serializes onRead, so
     * packets are dispatched while it is held. It is reentrant, so a dispatch that enqueues on the
     * same thread does not block itself.
     */
    private final Lock                      m_lockQueueOutPacket  = new ReentrantLock(true);
    private final Condition                 m_condQueueOutPacket  = m_lockQueueOutPacket.newCondition();
    private boolean                         m_bShuttingDown;
    private PriorityQueue<OutgoingPacket>   m_queueOutPacket;

    private long                            m_nPacketRecv;
    private long                            m_nPacketSend;
    private WritableByteChannel             m_WritableByteChannel;

    /**
     * Construction.
     * 
     * @param theCore
     *            the core the connection belongs to
     * @param connectionStore
     *            The store from which the connection is removed on close
     * @param bPassive
     *            Specifies if the created connection is passive or not
     * @param newChannel
     *            the channel used for the connection
     * @param packetProtocol
     *            the protocol used
     * @param dispatcherPool
     *            the pool that dispatches received packets
     * @param strResource
     *            the resource path appended to the channel URIs
     */
    Connection(ICore theCore, ConnectionStore connectionStore, boolean bPassive, IChannel newChannel,
            IPacketProtocol packetProtocol, DispatcherPool dispatcherPool, String strResource)
    {
        m_ConnectionStore = connectionStore;
        m_Channel = newChannel;
        m_bPassive = bPassive;
        m_DispatcherPool = dispatcherPool;

        // add resource to remote uri
        try
        {
            URI theURI = new URI(m_Channel.getRemoteURI());
            if (!"".equals(theURI.getPath()))
            {
                throw new InternalException("unexpected path found in channel remote URI");
            }
            URI theLinkURI = new URI(theURI.getScheme(), theURI.getAuthority(), strResource, null, null);
            m_strRemoteURI = theLinkURI.toString();
        }
        catch (URISyntaxException se)
        {
            throw new InternalException("internal error", se);
        }

        // add resource to local uri
        try
        {
            URI theURI = new URI(m_Channel.getLocalURI());
            if (!"".equals(theURI.getPath()))
            {
                throw new InternalException("unexpected path found in channel local URI");
            }
            URI theLinkURI = new URI(theURI.getScheme(), theURI.getAuthority(), strResource, null, null);
            m_strLocalURI = theLinkURI.toString();
        }
        catch (URISyntaxException se)
        {
            throw new InternalException("internal error", se);
        }

        // create string description of this connection
        m_strDescription = "{";
        // Gives for example "{Active, <protocol name>, <local URI> <-> <remote URI>}";
        // clearPointers leaves it intact for toString.
        m_strDescription += m_bPassive ? "Passive" : "Active";
        m_strDescription += ", ";
        m_strDescription += packetProtocol.getName();
        m_strDescription += ", ";
        m_strDescription += m_strLocalURI;
        m_strDescription += " <-> ";
        m_strDescription += m_strRemoteURI;
        m_strDescription += "}";

        // create from the packet protocol a packet receiver
        m_PacketReceiver = packetProtocol.createPacketReceiver(theCore);

        // create packet factory
        m_PacketFactory = new PacketFactory(theCore, this, packetProtocol);

        m_currentInPacket = new AtomicReference<IPacket>();

        m_queueOutPacket = new PriorityQueue<OutgoingPacket>();
        m_bShuttingDown = false;
        // Cached so enqueue can write straight to the channel without going through onWrite.
        m_WritableByteChannel = m_Channel.getWritableByteChannel();
        m_nPacketRecv = 0;
        m_nPacketSend = 0;
    }

    /**
     * @param bFlushMessagesFirst
     *            specifies if all messages in the output queue should be
     *            flushed before shutdown
     * @param nFlushTimeoutMs
     *            specifies time out in milliseconds to be used when flushing
     *            messages before shutdown occurs. use value -1 to wait
     *            indefinitly
     */
    @Override
    public void shutdown(boolean bFlushMessagesFirst, int nFlushTimeoutMs)
    {
        logger.trace("shutdown(" + (bFlushMessagesFirst ? "True" : "False") + ", " + nFlushTimeoutMs + " )");

        m_lockQueueOutPacket.lock();
        try
        {
            // Only the first call flushes and clears the queue. Later calls go straight to
            // closing, which does nothing once the channel and store are null.
            if (!m_bShuttingDown)
            {
                m_bShuttingDown = true;

                // Waiting relies on onWrite signalling the condition once the queue drains while
                // m_bShuttingDown is set. Awaiting releases the lock, which lets onWrite take it.
                if (bFlushMessagesFirst == true && m_queueOutPacket.size() > 0)
                {
                    // With -1 there is no deadline and interrupts are ignored. Any other value is
                    // a deadline from now; zero or another negative value is already past, so no
                    // waiting happens.
                    if (nFlushTimeoutMs == -1)
                    {
                        do
                        {
                            m_condQueueOutPacket.awaitUninterruptibly();
                        } while (m_queueOutPacket.size() > 0);
                    }
                    else
                    {
                        Date d = new Date(System.currentTimeMillis() + nFlushTimeoutMs);
                        try
                        {
                            // awaitUntil returns false once the deadline has passed, which ends
                            // the loop; a wakeup with packets still queued waits again.
                            while ((m_queueOutPacket.size() > 0) && m_condQueueOutPacket.awaitUntil(d))
                            {
                            }

                            if (m_queueOutPacket.size() > 0)
                            {
                                logger.warn("while shutting down not all messages could be flushed due to timeout");
                            }
                        }
                        catch (InterruptedException ex)
                        {
                            logger.warn("while shutting down not all messages could be flushed due to interrupted exception: " + ex.toString());
                        }
                    }
                }

                // Packets not flushed in time are destroyed here.
                clearPacketQueue();

                // destroy all completion handlers that are still registered
                m_PacketFactory.clearCompletionHandlers();
            }
        }
        finally
        {
            m_lockQueueOutPacket.unlock();
        }

        if (m_Channel != null)
        {
            m_Channel.close();
        }
        m_Channel = null;
        if (m_ConnectionStore != null)
        {
            m_ConnectionStore.removeConnection(this);
        }

        // destroy all references to other objects
        clearPointers();
    }

    /**
     * Handles conversion to a string.
     * 
     * @return A string that describes the connection
     */
    @Override
    public String toString()
    {
        if (m_strDescription != null)
        {
            return m_strDescription;
        }

        return super.toString();
    }

    /**
     * get local URI
     * 
     * @return the URI used for the local endpoint of the connection.
     */
    @Override
    public String getLocalURI()
    {
        return m_strLocalURI;
    }

    /**
     * @return the URI used for the remote endpoint of the connection.
     */
    @Override
    public String getRemoteURI()
    {
        return m_strRemoteURI;
    }

    public synchronized boolean hasDataToWrite()
    {
        return m_queueOutPacket.size() > 0;
    }

    public void onRead(ReadableByteChannel inputChannel) throws IOException
    {
        logger.trace("onRead[{}]({})", toString(), inputChannel);

        m_lockQueueOutPacket.lock();
        try
        {
            // Data arriving after shutdown has started is dropped.
            if (m_bShuttingDown)
            {
                logger.warn("receiving data while logical layer is being shut down");
                return;
            }

            // receive data while receiver can extract packets
            if (m_PacketReceiver.receiveData(inputChannel, m_currentInPacket) == false)
            {
                return;
            }

            // m_currentInPacket keeps a partly received packet between calls. It is reset after
            // each dispatch so the receiver starts a fresh packet, and the loop drains every
            // complete packet already buffered.
            do
            {
                m_nPacketRecv++;
                m_DispatcherPool.dispatch(m_currentInPacket.get(), m_PacketFactory);
                m_currentInPacket.set(null);
            } while (m_PacketReceiver.receiveNextPacket(m_currentInPacket) == true);

        }
        finally
        {
            m_lockQueueOutPacket.unlock();
        }
    }

    public void onWrite(WritableByteChannel outputChannel) throws IOException
    {
        logger.trace("onWrite[{}]({})", toString(), outputChannel);

        // peek next packet from queue; it is removed only once fully written
        m_lockQueueOutPacket.lock();
        OutgoingPacket outPacket = null;
        try
        {
            outPacket = m_queueOutPacket.peek();
        }
        finally
        {
            m_lockQueueOutPacket.unlock();
        }

        // Assumes the queue is non-empty, so call only when hasDataToWrite() is true. The write
        // runs outside the lock so enqueue is not held up by a slow channel. A false result leaves
        // the packet queued for the next onWrite.
        if (outPacket.getPacket().commit(outputChannel))
        {
            m_lockQueueOutPacket.lock();
            try
            {
                // shutdown or onClose may have cleared the queue during the write, destroying it
                if (!m_queueOutPacket.remove(outPacket))
                {
                    return;
                }
                m_nPacketSend++;

                // Wakes the shutdown() waiter once the last queued packet is written.
                if (m_bShuttingDown && (m_queueOutPacket.size() == 0))
                {
                    m_condQueueOutPacket.signal();
                }
            }
            finally
            {
                m_lockQueueOutPacket.unlock();
            }
            outPacket.destroy();
        }
    }

    private void doClose()
    {
        // Caller must hold m_lockQueueOutPacket. Unlike shutdown, nothing is flushed and the
        // channel is not closed here.
        if (!m_bShuttingDown)
        {
            m_bShuttingDown = true;

            if (m_ConnectionStore != null)
            {
                m_ConnectionStore.removeConnection(this);
            }
            clearPacketQueue();
            clearPointers();
        }
    }

    public void onClose()
    {
        // work around race condition that can occur
        // when remoted object is shutting down while client application
        // closed/shutdown
        // remote object prematurely
        logger.info("onClose[" + toString() + "]");

        // This unlocked check is only a shortcut; doClose repeats it under the lock.
        if (m_bShuttingDown)
        {
            return;
        }

        m_lockQueueOutPacket.lock();
        try
        {
            doClose();
        }
        finally
        {
            m_lockQueueOutPacket.unlock();
        }
    }

    public void onError()
    {
        logger.trace("onError[" + toString() + "]");
        onClose();
    }

    public void enqueue(IPacket packet)
    {
        OutgoingPacket cp = new OutgoingPacket(packet);

        m_lockQueueOutPacket.lock();
        try
        {
            if (!m_bShuttingDown)
            {
                // A packet is written directly only when nothing is queued, so packets keep their
                // order. A packet the channel could not take in full is queued for onWrite to
                // finish. The commit runs under the lock.
                if ((m_queueOutPacket.size() > 0) || !packet.commit(m_WritableByteChannel))
                {
                    m_queueOutPacket.add(cp);
                }
                else
                {
                    cp.destroy();
                }
            }
            else
            {
                logger.warn("enqueue[" + toString() + "]: discarding packet");
            }
        }
        finally
        {
            m_lockQueueOutPacket.unlock();
        }
    }

    @Override
    public ICore getCore()
    {
        return m_PacketFactory.getCore();
    }

    /*
     * function returns TRUE if connection is open else FALSE
     */
    @Override
    public boolean isOpen()
    {
        m_lockQueueOutPacket.lock();
        try
        {
            return m_Channel != null;
        }
        finally
        {
            m_lockQueueOutPacket.unlock();
        }
    }

    /**
     * Caller must hold m_lockQueueOutPacket.
     */
    private void clearPacketQueue()
    {
        if (m_queueOutPacket.size() == 0)
        {
            return;
        }

        OutgoingPacket cp;
        logger.warn("clearPacketQueue[" + toString() + "]: discarding " + m_queueOutPacket.size() + " packets that are still left in queue");
        while (m_queueOutPacket.size() > 0)
        {
            cp = m_queueOutPacket.remove();
            cp.destroy();
        }
    }

    // packet counters
    long getPacketRecvCnt()
    {
        return m_nPacketRecv;
    }

    long getPacketSendCnt()
    {
        return m_nPacketSend;
    }

    PacketFactory getPacketFactory() throws ConnectionException
    {
        // Once shutdown or close has cleared the factory, callers get ConnectionException instead
        // of null.
        if (m_PacketFactory == null)
        {
            String warning = "Connection to remote object has been terminated";
            logger.debug(warning);
            throw new ConnectionException(warning);
        }
        return m_PacketFactory;
    }

    private void clearPointers()
    {
        m_Channel = null;
        m_ConnectionStore = null;
        m_PacketReceiver = null;
        m_DispatcherPool = null;
        m_PacketFactory = null;
    }

    @Override
    public void close()
    {
        // Flushes queued packets for at most 1000 ms before closing.
        shutdown(true, 1000);
    }

}
