package com.ixvovex.armi;

import java.nio.channels.WritableByteChannel;

/**
 * A packet gives access to its content through an inserter and an extractor.
 */
public interface IPacket {

	/**
	 * Prepare packet for extraction
	 */
	void flip();

	/**
	 * Read only after flip(); before that, the inserter fills the packet.
	 */
	IPacketExtractor getPacketExtractor();

	IPacketInserter getPacketInserter();

	void destroy();

	boolean commit(final WritableByteChannel channel);

	boolean preferMethodId();

}
