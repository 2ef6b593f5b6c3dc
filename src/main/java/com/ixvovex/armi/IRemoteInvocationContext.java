/*
 * State of one incoming call: the core, the in and out packets, and the connection it came on.
 */
package com.ixvovex.armi;

public interface IRemoteInvocationContext {

	ICore getCore();

	IPacket getPacketIn();

	IPacket getPacketOut();
	
	IConnection getConnection();

}
