// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

/**
 * Settings of the transports: socket buffer sizes and the TLS handshake timeout.
 */
public class NetConfig {

	private int m_nHandshakeTimeoutMs = 10000;
	private int m_nSocketBufferSize = 262144;

	public int getHandshakeTimeoutMs() { return m_nHandshakeTimeoutMs; }
	public void setHandshakeTimeoutMs(int nHandshakeTimeoutMs) { m_nHandshakeTimeoutMs = nHandshakeTimeoutMs; }
	public int getSocketBufferSize() { return m_nSocketBufferSize; }
	public void setSocketBufferSize(int nSocketBufferSize) { m_nSocketBufferSize = nSocketBufferSize; }
}
