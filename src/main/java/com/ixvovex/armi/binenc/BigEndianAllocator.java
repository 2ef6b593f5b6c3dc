/*
 * Supplies heap or direct ByteBuffers explicitly set to big-endian order, so multi-byte values are
 * written most significant byte first.
 */
package com.ixvovex.armi.binenc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BigEndianAllocator implements IByteBufferAllocator {

    @Override
    public ByteBuffer allocateDirect(int capacity) {
        ByteBuffer b = ByteBuffer.allocateDirect(capacity);
        b.order( ByteOrder.BIG_ENDIAN);
        return b;
    }

    @Override
    public ByteBuffer allocate(int capacity) {
        ByteBuffer b = ByteBuffer.allocate(capacity);
        b.order( ByteOrder.BIG_ENDIAN);
        return b;
    }
}
