package com.ixvovex.armi.core;

import com.ixvovex.armi.ICompletionHandler;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * A request that expects a reply; only the synchronous execute is supported.
 */
class RemoteInvocationRequest implements IRemoteRequest {
	private IPacket m_Packet;
	private ICompletionHandler m_CompletionHandler;
	private Connection m_Connection;
	private RemoteInvocationCompletionHandler m_RICH;
	private int m_nTimeoutMs;
	
	/**
	 * Used to wrap a call request that waits for its completion
	 * 
	 * @param packet
	 * @param completionHandler
	 * @param connection
	 * @param rich RemoteInvocationCompletionHandler that is attached to the completionHandler
	 * @param nTimeoutMs timeout in milliseconds
	 */
	RemoteInvocationRequest(IPacket packet, ICompletionHandler completionHandler, Connection connection, 
	        RemoteInvocationCompletionHandler rich, int nTimeoutMs) {
	    m_Packet = packet;
		m_CompletionHandler = completionHandler;
		m_Connection = connection;
		m_RICH = rich;
		m_nTimeoutMs = nTimeoutMs;
	}

	@Override
	public IPacketInserter getPacketInserter() {
		return m_Packet.getPacketInserter();
	}

	@Override
	public void execute() throws UserException, TimeOutException {
		m_Connection.enqueue(m_Packet);
		m_RICH.executeCompletion(m_CompletionHandler, m_nTimeoutMs);
	}

	@Override
	public void execute_async() {
		throw new InternalException("execute_async should not be called on RemoteInvocationRequest");
	}
}
