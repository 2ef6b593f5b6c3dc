package com.ixvovex.armi;

/**
 * insertSelf and extractSelf must handle the same fields under the same ids, or loading misreads
 * the data.
 */
public interface IRecord {

	/**
	 * Extract fields of 'this' remote data transfer object from a packet
	 * @param pe the packet to extract from
	 */
	void extractSelf(final IPacketExtractor pe);

	/**
	 * Insert the fields of 'this' remote data transfer object into the packet
	 * @param pi the packet to insert the fields into.
	 */
	void insertSelf(final IPacketInserter pi);

	/**
	 * @return the scope for this record
	 */
	String[] getFieldNameScope();

}
