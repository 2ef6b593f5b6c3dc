package com.ixvovex.armi.binenc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This pool can allocate one or more ByteBuffers to form a logical/continuous
 * memory buffer
 *
 * Multithreading is supported, allowing more than one thread to acquire and/or
 * release buffers
 *
 */
public class ByteBufferPool
{
    private static Logger logger = LoggerFactory.getLogger(ByteBufferPool.class);
    final static int kDefaultBufferSize = 16384;
    /**
     * Buffers handed back by free. Both alloc methods pop from here before allocating new ones.
     */
    private Deque<ByteBuffer> m_freeList;
    /**
     * Fair lock, so waiting threads get the free list in arrival order.
     */
    private final Lock m_Lock = new ReentrantLock(true);
    private int m_nBufferSize;
    private IByteBufferAllocator m_ByteBufferAllocator;
    // Statistics (accumulative):
    private int m_nAllocated;
    private int m_nReused;
    private int m_nFreed;

    /**
     * Creates an empty pool
     */
    ByteBufferPool(int nBufferSize, IByteBufferAllocator byteBufferAllocator)
    {
        m_nBufferSize = nBufferSize;
        m_ByteBufferAllocator = byteBufferAllocator;
        m_freeList = new ArrayDeque<ByteBuffer>();
        m_nAllocated = 0;
        m_nReused = 0;
        m_nFreed = 0;
    }

    /**
     * Allocate just one ByteBuffer for use, not from the pool
     */
    private ByteBuffer allocBuf()
    {
       // Every new buffer has capacity m_nBufferSize. alloc relies on that to compute the last
       // limit.
       return m_ByteBufferAllocator.allocateDirect(m_nBufferSize);
    }

    /**
     * Allocates ByteBuffer's to form a memory buffer of the required size The
     * result is a list of allocated ByteBuffer's, the last of which has the
     * limit set to exclude the left over segment. If possible, the buffers
     * are taken off the freelist (that part is thread-safe).
     * The order in the list is important, it represents the order in memory.
     *
     * The calling thread is responsible for requested the minimum amount needed
     */
    void alloc(List<ByteBuffer> byteBufferList, int nMinimumTotalSize) {
        logger.trace("alloc( ... , " + nMinimumTotalSize + " )");

        m_Lock.lock();
        try {
          // Ceiling division. With 16384-byte buffers and 40000 requested: 3 blocks, 49152 bytes,
          // 9152 spare, so the last buffer gets limit 7232. A request of 0 still yields one
          // buffer, with limit 0.
          int nBlocks              = 1 + ((nMinimumTotalSize-1) / m_nBufferSize);
          int nTotalBytes          = (nBlocks * m_nBufferSize);
          int nBytesRemainInLastBuffer  = nTotalBytes - nMinimumTotalSize;
          int nBlocksFromFreeList  = m_freeList.size();
          // Take no more from the free list than needed. The remainder is allocated new.
          if (nBlocksFromFreeList > nBlocks)
             nBlocksFromFreeList = nBlocks;
          nBlocks -= nBlocksFromFreeList;
          if (nBlocksFromFreeList > 0) {
             for (int i = 0; i < nBlocksFromFreeList; i++) {
                 ByteBuffer b = m_freeList.pop();
                 // clear resets the position and limit left over from the buffer's previous use.
                 b.clear();
                 byteBufferList.add(b);
             }
             m_nReused += nBlocksFromFreeList;
          }

          if (nBlocks > 0) {
              allocAppend(byteBufferList, nBlocks);
          }

          // New buffers are appended after any the list already holds. Only the last is trimmed,
          // so the added buffers sum to exactly nMinimumTotalSize.
          ByteBuffer lastBuf = byteBufferList.get(byteBufferList.size() - 1);
          lastBuf.limit(lastBuf.capacity() - nBytesRemainInLastBuffer);
        } finally {
          m_Lock.unlock();
        }
    }

    /**
     * Allocate one buffer
     */
    ByteBuffer allocAppendOne() {
        logger.trace("allocAppendOne()");

        m_Lock.lock();
        try {
            if (m_freeList.size() > 0) {
              m_nReused++;
              ByteBuffer b = m_freeList.pop();
              b.clear();
              return b;
            }
            m_nAllocated++;
        } finally {
            m_Lock.unlock();
        }

        return allocBuf();
    }

    /**
     * All ByteBuffer's are added to the freelist of the requested
     * pool
     */
    void free(List<ByteBuffer> byteBufferList) {
        logger.trace("free(...)");
        m_Lock.lock();
        try {
          // Buffers go back unreset; alloc and allocAppendOne clear them on reuse. The caller's
          // list is emptied so it no longer refers to them.
          m_freeList.addAll(byteBufferList);
          m_nFreed += byteBufferList.size();
          byteBufferList.clear();
        } finally {
          m_Lock.unlock();
        }
    }

    /**
     * Allocate more ByteBuffer's of minimal size This method allocates new
     * buffered data directly. The allocation is not from the freelist.
     */
    private void allocAppend(List<ByteBuffer> byteBufferList, int nBlocks) {
        // Runs with m_Lock held, called from alloc.
        for (int i = 0; i < nBlocks; i++) {
            byteBufferList.add(allocBuf());
        }

        m_nAllocated += nBlocks;
    }
}
