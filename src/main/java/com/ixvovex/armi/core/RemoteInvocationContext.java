/*
 * Holds the engine, packets and dispatch context for one invocation on a skeleton object. Callers
 * fill the fields directly, and reset clears all of them except the outgoing packet.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRemoteInvocationContext;

/** 
 * A RemoteInvocationContext is passed to the remote skeleton object
 * - used to return information regarding the invocation/connection
 */
class RemoteInvocationContext implements IRemoteInvocationContext {
	Engine m_Core;
	IPacket m_PacketIn;
	IPacket m_PacketOut;
	IDispatchContext m_DispatchContext;
	
	void reset() {
		m_Core = null;
		m_PacketIn = null;
		m_DispatchContext = null;
	}

	@Override
	public IConnection getConnection() {
	    // After reset, or before a dispatch context is set, there is no connection, so null is
	    // returned.
	    if(m_DispatchContext == null) {
	        return null;
	    }
		return m_DispatchContext.getConnection();
	}

	@Override
	public ICore getCore() {
		return m_Core;
	}

	@Override
	public IPacket getPacketIn() {
		return m_PacketIn;
	}
	
	@Override
	public IPacket getPacketOut() {
		return m_PacketOut;
	}
}
