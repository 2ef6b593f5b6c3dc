/*
 * Wraps a request packet for a call that expects no reply. The caller fills the packet through its
 * inserter, and execute_async hands it to the connection's outgoing queue, while execute always
 * throws InternalException.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteNotifyRequest implements IRemoteRequest
{
    private IPacket m_Packet;
    private Connection m_Connection;

    private static Logger logger = LoggerFactory.getLogger(RemoteNotifyRequest.class);

    RemoteNotifyRequest(IPacket packet, Connection connection)
    {
        m_Packet = packet;
        m_Connection = connection;
    }

    @Override
    public IPacketInserter getPacketInserter()
    {
        return m_Packet.getPacketInserter();
    }

    @Override
    public void execute() throws UserException, TimeOutException
    {
        throw new InternalException("execute_async should not be called on RemoteInvocationRequest");
    }

    @Override
    public void execute_async()
    {
        // RemoteNotify does not require any specific completion handler
        try
        {
            // Enqueue failures are logged and swallowed, since no caller waits for the outcome of
            // a notification.
            m_Connection.enqueue(m_Packet);
        }
        catch (Exception ex)
        {
            logger.warn("execute_async: ignore exception:", ex);
        }
    }
}
