/*
 * Both methods create a buffer of the requested capacity, direct or on the heap, and set its byte
 * order before returning it; position, limit and contents stay as allocated.
 */
package com.ixvovex.armi.binenc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Hands out little-endian buffers, so multi-byte values are written least significant byte first.
 */
class LittleEndianAllocator implements IByteBufferAllocator {

    @Override
    public ByteBuffer allocateDirect(int capacity) {
        ByteBuffer b = ByteBuffer.allocateDirect(capacity);
        b.order( ByteOrder.LITTLE_ENDIAN);
        return b;
    }

    @Override
    public ByteBuffer allocate(int capacity) {
        ByteBuffer b = ByteBuffer.allocate(capacity);
        b.order( ByteOrder.LITTLE_ENDIAN);
        return b;
    }
}
