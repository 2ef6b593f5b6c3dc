/*
 * Holds an outgoing packet, and every instance compares equal to any other.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

/**
 * package level.
 * 
 */
class ComparablePacket implements Comparable<ComparablePacket> {
	
	IPacket outPacket;

	/**
	 * no comparison. 
	 */
	@Override
	public int compareTo(ComparablePacket o) {
		// Zero for every argument, so sorting leaves the entries unordered.
		return 0;
	}

}
