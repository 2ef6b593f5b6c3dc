package com.ixvovex.armi;

import java.nio.ByteBuffer;

/**
 * Packets and receivers are bound to a core. storeRecord and loadRecord serialize a record without
 * one.
 */
public interface IPacketProtocol {

	String getName();

	/**
	 * Allocate an outgoing packet, ready for serialization.
	 */
	IPacket createOutPacket(ICore callDispatcher);

	/**
	 * Create a packet generator, ready to generate incoming packets.
	 */
	IPacketReceiver createPacketReceiver(ICore callDispatcher);

	/**
	 * Store a remote data transfer object
	 */
	ByteBuffer storeRecord(IRecord r);

	/**
	 * Load a remote data transfer object
	 */
	void loadRecord(IRecord val, ByteBuffer buffer);

}
