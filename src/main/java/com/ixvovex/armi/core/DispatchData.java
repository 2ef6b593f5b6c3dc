package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

/**
 * Not exposed to other classes.
 * 
 */
class DispatchData implements Comparable<DispatchData> {
	
	/**
	 * All fields stay null until assigned directly.
	 */
	DispatchData() {
		
	}
	
	
	/**
	 * Keeps the given references without null checks.
	 */
	DispatchData( IPacket _packet, IDispatchContext _ctx ) {
		packet = _packet;
		ctx = _ctx;
		di = null;
	}
	
	/**
	 * the packet in
	 */
	IPacket packet;
	
	/**
	 * The context
	 */
	IDispatchContext ctx;	
	
	/**
	 * Dispatch info; null when built from a packet and context.
	 */
	DispatchInfoHack di;

	/**
	 * No ordering; all entries compare equal.
	 */
	@Override
	public int compareTo(DispatchData o) {
		return 0;
	}

}
