// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

public class Net {

	public static ISocketReactor createSocketReactor() {
		return new SocketReactor();
	}

	public static ITransportProtocol createTCPTransportProtocol(ISocketReactor reactor, NetConfig config) {
		return new TransportProtocol("tcp", (SocketReactor) reactor, config);
	}

	/**
	 * Key and trust material come from the javax.net.ssl.* system properties, read at the first
	 * ssl connect or listen.
	 */
	public static ITransportProtocol createSSLTransportProtocol(ISocketReactor reactor, NetConfig config) {
		return new TransportProtocol("ssl", (SocketReactor) reactor, config);
	}
}
