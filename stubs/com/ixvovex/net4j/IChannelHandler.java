// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Receives the events of one channel on the reactor thread.
 */
public interface IChannelHandler {

	/**
	 * Polled by the reactor; while true, onWrite is called whenever the socket takes bytes.
	 */
	boolean hasDataToWrite();

	/**
	 * Bytes or end of stream arrived. An IOException closes the channel and calls onClose.
	 */
	void onRead(ReadableByteChannel channel) throws IOException;

	void onWrite(WritableByteChannel channel) throws IOException;

	void onClose();

	void onError();
}
