// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Fixed-size ring of bytes, filled from one channel and drained into another.
 */
public class RingByteBuffer {

	private final byte[] m_Bytes;
	private int m_nHead;  // next byte to write out
	private int m_nCount; // bytes waiting to go out

	public RingByteBuffer(int nCapacity) {
		m_Bytes = new byte[nCapacity];
	}

	/**
	 * True while there is room to read into.
	 */
	public boolean hasReadRemaining() {
		return m_nCount < m_Bytes.length;
	}

	/**
	 * True while bytes wait to be written out.
	 */
	public boolean hasWriteRemaining() {
		return m_nCount > 0;
	}

	/**
	 * Returns the count read, 0, or -1 at end of stream.
	 */
	public int readFrom(ReadableByteChannel channel) throws IOException {
		int nTail = (m_nHead + m_nCount) % m_Bytes.length;
		int nLength = Math.min(m_Bytes.length - m_nCount, m_Bytes.length - nTail);
		int n = channel.read(ByteBuffer.wrap(m_Bytes, nTail, nLength));
		if (n > 0) {
			m_nCount += n;
		}
		return n;
	}

	public int writeTo(WritableByteChannel channel) throws IOException {
		int nLength = Math.min(m_nCount, m_Bytes.length - m_nHead);
		int n = channel.write(ByteBuffer.wrap(m_Bytes, m_nHead, nLength));
		m_nHead = (m_nHead + n) % m_Bytes.length;
		m_nCount -= n;
		return n;
	}
}
