package com.ixvovex.armi;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A packet receiver is used in the processing of data incoming
 * from communication channels.
 *
 */
public interface IPacketReceiver {


	/**
	 * Reads from the channel; a completed packet is placed in returnedPacket.
	 */
	boolean receiveData(final ReadableByteChannel channel, AtomicReference<IPacket> returnedPacket)
			throws IOException;

	/**
	 * Takes no channel, so it yields only packets from data already received.
	 */
	boolean receiveNextPacket(AtomicReference<IPacket> returnedPacket)
			throws IOException;

}
