/*
 * Supplies heap or direct byte buffers holding the requested number of bytes.
 */
package com.ixvovex.armi.binenc;

import java.nio.ByteBuffer;

interface IByteBufferAllocator
{
  ByteBuffer allocateDirect ( int cb );
  ByteBuffer allocate       ( int cb );
}
