/*
 * Pairs an incoming packet with its dispatch context and records the wall-clock time it was
 * wrapped, so later code can measure how long handling has taken. Dispatch info is optional and
 * attached after construction.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

/**
 * An incoming packet is a thin wrapper around an IPacket and a IDispatchContext that
 * are typically used as semi-immutable objects.
 */
class IncomingPacket implements Comparable<IncomingPacket> {
    private final IPacket packet;
    private final IDispatchContext ctx;
    private DispatchInfoHack di;
    private final long startTimeMs;

    IncomingPacket(IPacket _packet, IDispatchContext _ctx) {
        packet = _packet;
        ctx = _ctx;
        di = null;
        startTimeMs = System.currentTimeMillis();
    }

    @Override
    public int compareTo(IncomingPacket o) {
        // Every pair compares equal, so sorting by this order gives no packet priority over
        // another.
        return 0;
    }

    public IPacket getPacket() {
        return packet;
    }

    public IDispatchContext getDispatchContext() {
        return ctx;
    }

    public DispatchInfoHack getDispatchInfo() {
        return di;
    }

    public void setDispatchInfo(DispatchInfoHack di) {
        this.di = di;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    /**
     * Recomputed from the wall clock on each call, so it keeps growing while the packet is held.
     */
    public long getDeltaTimeMs() {
        return System.currentTimeMillis() - startTimeMs;
    }
}
