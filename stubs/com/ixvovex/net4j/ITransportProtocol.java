// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.util.function.Function;

/**
 * One URI scheme, such as "tcp" or "ssl".
 */
public interface ITransportProtocol {

	String getName();

	/**
	 * Connects to host and port within nTimeoutMs; handler is the first handler of the channel.
	 */
	IChannel connect(String strHost, int nPort, int nTimeoutMs, IChannelHandler handler) throws IOException;

	/**
	 * Listens on host and port (0: a free port) and asks acceptor for the first handler of each
	 * accepted channel. Closing the returned channel stops listening.
	 */
	ServerSocketChannel listen(String strHost, int nPort, Function<IChannel, IChannelHandler> acceptor) throws IOException;
}
