package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

/**
 * Wraps an outgoing packet together with the time it was created.
 *
 */
class OutgoingPacket implements Comparable<OutgoingPacket> {
	private IPacket outPacket;
	/**
	 * Wall-clock creation time, which getDeltaTimeMs measures the age against.
	 */
	private long startTimeMs;
	
	OutgoingPacket(IPacket packet) {
		outPacket = packet;
		startTimeMs = System.currentTimeMillis();
	}
	
	IPacket getPacket() {
		return outPacket;
	}
	
	long getStartTimeMs() {
	    return startTimeMs;
	}
	
	long getDeltaTimeMs() {
	    return System.currentTimeMillis() - startTimeMs;
	}
    
    /**
     * Every pair compares equal, so a PriorityQueue keeps no FIFO order among these.
     */
    @Override
    public int compareTo(OutgoingPacket o) {
        // all packets have equal priority
        return 0;
    }

    void destroy() {
        outPacket.destroy();
    }
}
