package com.ixvovex.armi.core;

import com.ixvovex.armi.ICompletionHandler;
import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;

/*
 * Class implementing an IRemoteObject
 */
class RemoteObject implements IRemoteObject
{
    /**
     * Client-side handle for the object with this local object id on one connection.
     */
    RemoteObject(int localObjectID, Connection connection)
    {
        m_LocalObjectID = localObjectID;
        m_Connection = connection;
    }

    // Uses the configured invocation timeout.
    @Override
    public IRemoteRequest createRequest(MethodInfo methodInfo, ICompletionHandler completionHandler) throws TimeOutException
    {
        return createRequest( methodInfo, completionHandler, _defaultTimeOut );
    }

    @Override
    public IRemoteRequest createRequest(MethodInfo methodInfo, ICompletionHandler completionHandler, int nTimeoutMs) throws TimeOutException
    {
    /*
      - In case the completionhandler is NULL, no response data is required.
        The request can thus be added to the execute-asynchronously queue.
      - when a completionhandler is supplied, the request will be executed synchronously
      - the packetFactory of this connection serializes all the
        information of a method request into an IPacket type.
    */

        if (completionHandler == null)
        {
            PacketFactory packetFactory = m_Connection.getPacketFactory();
            // No completion handler goes into the packet, so nothing receives a reply.
            IPacket packet = packetFactory.createRequestPacket(m_LocalObjectID, methodInfo, null);
            return new RemoteNotifyRequest(packet, m_Connection);
        }
        // A new handler per request; it holds the result of exactly this one invocation.
        RemoteInvocationCompletionHandler rich = new RemoteInvocationCompletionHandler();
        PacketFactory packetFactory = m_Connection.getPacketFactory();
        // rich goes with the packet and is what receives the reply or error for this request.
        IPacket packet = packetFactory.createRequestPacket(m_LocalObjectID, methodInfo, rich);

        // a timeout of -1 requests the configured invocation timeout
        if (nTimeoutMs == _defaultTimeOut)
        {
            // Any other value, including 0 or another negative, is used as given; in
            // executeCompletion a value of 0 or less means no wait.
            nTimeoutMs = m_Connection.getCore().getConfig().getInvocationTimeout();
        }

        return new RemoteInvocationRequest(packet, completionHandler, m_Connection, rich, nTimeoutMs);

    }

    @Override
    public boolean refersToSame(IRemoteObject remoteObject)
    {
    /*
      - refersToSame is true when both equals LocalObjectd and the Connection
    */

        if (m_LocalObjectID == remoteObject.getLocalObjectId())
        {
            // The same id on a different connection counts as a different object.
            return m_Connection.equals(remoteObject.getConnection());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int getLocalObjectId()
    {
        return m_LocalObjectID;
    }

    @Override
    public IConnection getConnection()
    {
        return m_Connection;
    }

    @Override
    public String getUri()
    {
    /*
      - getUri returns the Connection Uri + '?' + Local Object Id as string
    */
        String strRemoteUri = m_Connection.getRemoteURI();
        // Example: remote URI "X" and id 7 give "X?7".
        strRemoteUri = strRemoteUri + "?";
        strRemoteUri = strRemoteUri + m_LocalObjectID;
        return strRemoteUri;
    }

    private int m_LocalObjectID;
    private Connection m_Connection;

    private static final int _defaultTimeOut = -1;
}
