/*
 * Forwards bytes between two channels through a linked pair of connections. The passive side,
 * built by the package-visible constructor, creates its active peer and shares one fair lock with
 * it. onRead fills each side's own ring buffer from its channel. onWrite drains the peer's buffer
 * into the given output, so bytes read on one side leave on the other. Shutdown or a hard close on
 * either side unlinks both peers under the lock, detaches the channel and drops the store entry,
 * which only the passive side holds. It then shuts the peer down outside the lock.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.ICore;
import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.RingByteBuffer;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ForwardConnection implements IBaseConnection {
	private static Logger logger = LoggerFactory.getLogger(ForwardConnection.class);

	/**
	 * Shared by both peers, so state changes on either side are serialized by this one lock.
	 */
	private Lock m_Lock;
	private ConnectionStore m_ConnectionStore;
	private ICore m_Core;
	private IChannel m_Channel;
	private ForwardConnection m_Peer;
	/**
	 * Set once by shutdown or onClose; any later call returns early, so each side tears down only
	 * once.
	 */
	private boolean m_bIsTerminated;
	private String m_strLocalURI;
	private String m_strRemoteURI;
	private String m_strDescription;

	/**
	 * Holds bytes read from this side's channel until the peer's onWrite sends them out.
	 */
	private RingByteBuffer m_RingByteBuffer;

	// Passive (the one with the ref to the ConnectionStore)
	ForwardConnection(ConnectionStore connectionStore, ICore core, IChannel passiveChannel, IChannel activeChannel, String strResource, IConfig config) {
		m_Lock = new ReentrantLock(true);
		m_ConnectionStore = connectionStore;
		m_Core = core;
		m_Channel = passiveChannel;
		m_bIsTerminated = false;

		initBuffer(config);

		m_strLocalURI = passiveChannel.getLocalURI();
		m_strRemoteURI = passiveChannel.getRemoteURI();

		m_strDescription = "{ForwardConnection[Passive], ";
		m_strDescription += m_strLocalURI;
		m_strDescription += " <-> ";
		m_strDescription += m_strRemoteURI;
		m_strDescription += "}";

		// The peer gets this side's lock and a back reference but no store or core, so getCore
		// returns null on the active side.
		m_Peer = new ForwardConnection(m_Lock, this, activeChannel, config);
	}

	// Active
	private ForwardConnection(Lock lock, ForwardConnection peer, IChannel activeChannel, IConfig config) {
		m_Lock = lock;
		m_Peer = peer;
		m_Channel = activeChannel;
		m_bIsTerminated = false;

		initBuffer(config);

		m_strLocalURI = activeChannel.getLocalURI();
		m_strRemoteURI = activeChannel.getRemoteURI();

		m_strDescription = "{ForwardConnection[Active], ";
		m_strDescription += m_strLocalURI;
		m_strDescription += " <-> ";
		m_strDescription += m_strRemoteURI;
		m_strDescription += "}";
	}

	@Override
	public void shutdown(boolean bFlushMessagesFirst, int nFlushTimeout) {
		logger.trace("shutdown[" + this.toString() + "]()");
		IChannel myChannel = null;
		ForwardConnection peer = null;
		m_Lock.lock();
		try {
			if (m_bIsTerminated) {
				return;
			}

			m_bIsTerminated = true;

			// -- Detach channel
			myChannel = m_Channel;
			// Clearing the channel makes isOpen report false from here on.
			m_Channel = null;

			// -- Remove peer
			peer = m_Peer;
			m_Peer = null;
			if (peer != null) {
				assert (peer.m_Peer == this);
				// Clearing the back reference means the peer's own shutdown finds no peer and does
				// not call back into this side.
				peer.m_Peer = null;
			}

			// -- Remove from store
			if (m_ConnectionStore != null) {
				m_ConnectionStore.removeConnection(this);
				m_ConnectionStore = null;
			}
		} finally {
			m_Lock.unlock();
		}

		if (myChannel != null) {
			// Closed after the lock is released, so the channel close never runs while the shared
			// lock is held.
			myChannel.close();
		}

		if (peer != null) {
			// The peer's link is already cleared, so this call tears down only the peer and then
			// stops.
			peer.shutdown(true, 1000); // flush messages
		}
	}

	/**
	 * Socket-level description for easy debugging
	 */
	@Override
	public String toString() {
		if (m_strDescription != null) {
			return m_strDescription;
		}
		return super.toString();
	}

	@Override
	public String getLocalURI() {
		return m_strLocalURI;
	}

	@Override
	public String getRemoteURI() {
		return m_strRemoteURI;
	}

	@Override
	public ICore getCore() {
		return m_Core;
	}

	@Override
	public boolean isOpen() {
		m_Lock.lock();
		try {
			return m_Channel != null;
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public void close() {
		shutdown(true, 1000);
	}

	public boolean hasDataToWrite() {
		// True when the peer has buffered bytes; onWrite sends those on this side's channel.
		return m_Peer != null && m_Peer.m_RingByteBuffer.hasWriteRemaining();
	}

	public void onRead(ReadableByteChannel inputChannel) throws IOException {
		logger.trace("onRead[" + this.toString() + "](" + inputChannel + ")");

		m_Lock.lock();
		try {

			// -- Read from the channel into this side's buffer
			if (!m_RingByteBuffer.hasReadRemaining()) {
				// buffer is full
				return;
			}

			// A count of 0 means nothing is available yet, and -1 means end of stream.
			int nBytesRecv = m_RingByteBuffer.readFrom(inputChannel);

			if (nBytesRecv == 0) {
				return;
			}

			// -- hard close
			if (nBytesRecv == -1) {
				// End of stream is reported as an exception so the caller handles it as a closed
				// connection.
				throw new ClosedChannelException();
			}
		} finally {
			m_Lock.unlock();
		}
	}

	public void onWrite(WritableByteChannel outputChannel) throws IOException {
		logger.trace("onWrite[" + this.toString() + "](" + outputChannel + ")");
		m_Lock.lock();
		try {
			// Sends the peer's buffered bytes out here; m_Peer is null once either side has torn
			// down.
			m_Peer.writeTo(outputChannel);
		} finally {
			m_Lock.unlock();
		}
	}

	// -- Hard close
	public void onClose() {
		logger.trace("onClose[" + this.toString() + "]()");
		ForwardConnection peer = null;

		m_Lock.lock();
		try {
			if (m_bIsTerminated) {
				return;
			}

			// Unlike shutdown, this path only detaches the channel and does not close it.
			m_bIsTerminated = true;

			// -- Detach channel
			m_Channel = null;

			// -- Remove peer
			peer = m_Peer;
			m_Peer = null;
			if (peer != null) {
				assert (peer.m_Peer == this);
				peer.m_Peer = null;
			}

			// -- Remove from store
			if (m_ConnectionStore != null) {
				m_ConnectionStore.removeConnection(this);
				m_ConnectionStore = null;
			}
		} finally {
			m_Lock.unlock();
		}

		if (peer != null) {
			peer.shutdown(true, 1000); // flush messages, timeout = 1
										// second
		}
	}

	public void onError() {
		logger.warn("onError[" + this.toString() + "]()");
		onClose();
	}

	ForwardConnection getPeer() {
		// Read without the lock; returns null after either side has torn down.
		return m_Peer;
	}

	private void initBuffer(IConfig config) {
		int nBufferSize = config.getForwardBufferSize();
		// Each side gets its own buffer sized from the config's forward buffer size.
		m_RingByteBuffer = new RingByteBuffer(nBufferSize);
	}

	private void writeTo(WritableByteChannel outputChannel) throws IOException {
		m_RingByteBuffer.writeTo(outputChannel);
	}

	/**
	 * Read without the lock; returns null after teardown.
	 */
	IChannel getChannel() {
		return m_Channel;
	}
}
