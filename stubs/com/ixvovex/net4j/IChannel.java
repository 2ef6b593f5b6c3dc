// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

import java.nio.channels.WritableByteChannel;

/**
 * One open connection. URIs have the form scheme://host:port, without a path.
 */
public interface IChannel {

	String getLocalURI();

	String getRemoteURI();

	/**
	 * Non-blocking: a write may take fewer bytes than offered.
	 */
	WritableByteChannel getWritableByteChannel();

	/**
	 * From now on the given handler gets the events of this channel.
	 */
	void setChannelHandler(IChannelHandler handler);

	/**
	 * Closes the socket; the handler of an open channel gets onClose.
	 */
	void close();
}
