// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A non-blocking socket, plain or with TLS through an SSLEngine. Handlers are called on the
 * reactor thread; writes may come from any thread.
 */
class NetChannel implements IChannel, SocketReactor.Selectable {
	private static Logger logger = LoggerFactory.getLogger(NetChannel.class);

	private final SocketReactor m_Reactor;
	private final SocketChannel m_Socket;
	private final SSLEngine m_Engine; // null for plain tcp
	private final String m_strLocalURI;
	private final String m_strRemoteURI;
	private final AtomicBoolean m_bClosed = new AtomicBoolean();
	private volatile IChannelHandler m_Handler;

	// TLS only: received records, decrypted bytes and encrypted bytes waiting for the socket
	private ByteBuffer m_NetIn;
	private ByteBuffer m_AppIn;
	private ByteBuffer m_NetOut;
	private boolean m_bEndOfStream;
	private final ByteChannel m_ByteChannel; // the socket itself, or its decrypted view

	/**
	 * strRemoteHost is the host as the caller named it, or null to use the peer's address.
	 */
	NetChannel(SocketReactor reactor, SocketChannel socket, SSLEngine engine, String strScheme, String strRemoteHost,
			IChannelHandler handler) throws IOException {
		m_Reactor = reactor;
		m_Socket = socket;
		m_Engine = engine;
		m_Handler = handler;
		InetSocketAddress local = (InetSocketAddress) socket.getLocalAddress();
		InetSocketAddress remote = (InetSocketAddress) socket.getRemoteAddress();
		m_strLocalURI = uri(strScheme, local.getAddress().getHostAddress(), local.getPort());
		m_strRemoteURI = uri(strScheme, strRemoteHost != null ? strRemoteHost : remote.getAddress().getHostAddress(),
				remote.getPort());
		if (engine == null) {
			m_ByteChannel = socket;
			return;
		}
		m_NetIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		m_AppIn = ByteBuffer.allocate(4 * engine.getSession().getApplicationBufferSize());
		m_NetOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize()).flip();
		m_ByteChannel = new ByteChannel() {
			@Override
			public int read(ByteBuffer dst) {
				if (!m_AppIn.hasRemaining()) {
					return m_bEndOfStream ? -1 : 0;
				}
				int n = Math.min(dst.remaining(), m_AppIn.remaining());
				dst.put(m_AppIn.slice().limit(n));
				m_AppIn.position(m_AppIn.position() + n);
				return n;
			}

			@Override
			public int write(ByteBuffer src) throws IOException {
				return writeSsl(src);
			}

			@Override
			public boolean isOpen() {
				return !m_bClosed.get();
			}

			@Override
			public void close() {
				NetChannel.this.close();
			}
		};
	}

	private static String uri(String strScheme, String strHost, int nPort) {
		return strScheme + "://" + (strHost.indexOf(':') >= 0 ? "[" + strHost + "]" : strHost) + ":" + nPort;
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
	public WritableByteChannel getWritableByteChannel() {
		return m_ByteChannel;
	}

	@Override
	public void setChannelHandler(IChannelHandler handler) {
		m_Handler = handler;
	}

	@Override
	public void close() {
		close(false);
	}

	private void close(boolean bError) {
		if (!m_bClosed.compareAndSet(false, true)) {
			return;
		}
		m_Reactor.cancel(m_Socket);
		// the handler hears of it first, so it stops sending before the socket closes
		if (bError) {
			m_Handler.onError();
		} else {
			m_Handler.onClose();
		}
		try {
			m_Socket.close();
		} catch (IOException ex) {
			logger.debug("close: ", ex);
		}
	}

	/**
	 * Hands the channel to the reactor. Bytes that arrived with the end of a TLS handshake are
	 * delivered at once.
	 */
	void register() {
		m_Reactor.register(m_Socket, this, () -> {
			if (m_Engine != null) {
				onReady(SelectionKey.OP_READ);
			}
		});
	}

	@Override
	public int interestOps() {
		boolean bWrite = (m_NetOut != null && m_NetOut.hasRemaining()) || m_Handler.hasDataToWrite();
		return SelectionKey.OP_READ | (bWrite ? SelectionKey.OP_WRITE : 0);
	}

	@Override
	public void onReady(int nReadyOps) {
		try {
			if ((nReadyOps & SelectionKey.OP_READ) != 0) {
				if (m_Engine == null) {
					m_Handler.onRead(m_ByteChannel);
				} else {
					readSsl();
				}
			}
			if ((nReadyOps & SelectionKey.OP_WRITE) != 0 && !m_bClosed.get()
					&& (m_Engine == null || flushSsl()) && m_Handler.hasDataToWrite()) {
				m_Handler.onWrite(m_ByteChannel);
			}
		} catch (IOException ex) {
			logger.debug("{}: {}", m_strRemoteURI, ex.toString());
			close(false);
		} catch (RuntimeException ex) {
			logger.warn(m_strRemoteURI + ": ", ex);
			close(true);
		}
	}

	private void readSsl() throws IOException {
		if (m_Socket.read(m_NetIn) < 0) {
			m_bEndOfStream = true;
		}
		SSLEngineResult.Status status;
		do {
			status = unwrap();
		} while (deliver() && status == SSLEngineResult.Status.BUFFER_OVERFLOW);
		if (m_bEndOfStream) {
			close(false);
		}
	}

	/**
	 * Decrypts what m_NetIn holds into m_AppIn, as far as the buffers allow.
	 */
	private SSLEngineResult.Status unwrap() throws IOException {
		while (true) {
			m_NetIn.flip();
			SSLEngineResult result = m_Engine.unwrap(m_NetIn, m_AppIn);
			m_NetIn.compact();
			runTasks();
			if (m_Engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
				writeSsl(ByteBuffer.allocate(0));
			}
			if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
				m_bEndOfStream = true;
			}
			if (result.getStatus() != SSLEngineResult.Status.OK || result.bytesConsumed() == 0) {
				return result.getStatus();
			}
		}
	}

	/**
	 * Lets the handlers read m_AppIn for as long as they take bytes, or the handler changes.
	 * Returns true when bytes were taken.
	 */
	private boolean deliver() throws IOException {
		m_AppIn.flip();
		int nBefore = m_AppIn.remaining();
		try {
			IChannelHandler handler;
			int nLeft;
			do {
				handler = m_Handler;
				nLeft = m_AppIn.remaining();
				if (nLeft == 0 && !m_bEndOfStream) {
					break;
				}
				handler.onRead(m_ByteChannel);
			} while (m_AppIn.remaining() < nLeft || handler != m_Handler);
			return m_AppIn.remaining() < nBefore;
		} finally {
			m_AppIn.compact();
		}
	}

	private void runTasks() {
		for (Runnable task; (task = m_Engine.getDelegatedTask()) != null; ) {
			task.run();
		}
	}

	/**
	 * Encrypts as much of src as the socket takes now; the rest of the last record stays pending.
	 */
	private int writeSsl(ByteBuffer src) throws IOException {
		synchronized (m_NetOut) {
			int nConsumed = 0;
			do {
				if (!flushSsl()) {
					break;
				}
				m_NetOut.clear();
				SSLEngineResult result = m_Engine.wrap(src, m_NetOut);
				m_NetOut.flip();
				if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
					throw new ClosedChannelException();
				}
				nConsumed += result.bytesConsumed();
			} while (src.hasRemaining());
			flushSsl();
			return nConsumed;
		}
	}

	/**
	 * Returns true once no encrypted bytes are pending.
	 */
	private boolean flushSsl() throws IOException {
		synchronized (m_NetOut) {
			while (m_NetOut.hasRemaining()) {
				if (m_Socket.write(m_NetOut) == 0) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Runs the TLS handshake before the channel is registered, waiting on a selector of its own
	 * until the deadline.
	 */
	void handshake(Selector selector, SelectionKey key, long nDeadline) throws IOException {
		m_Engine.beginHandshake();
		while (true) {
			switch (m_Engine.getHandshakeStatus()) {
			case NEED_TASK:
				runTasks();
				break;
			case NEED_WRAP:
				writeSsl(ByteBuffer.allocate(0));
				while (!flushSsl()) {
					await(selector, key, SelectionKey.OP_WRITE, nDeadline);
				}
				break;
			case NEED_UNWRAP:
			case NEED_UNWRAP_AGAIN:
				m_NetIn.flip();
				SSLEngineResult result = m_Engine.unwrap(m_NetIn, m_AppIn);
				m_NetIn.compact();
				if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
					throw new SSLException("peer closed during TLS handshake");
				}
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					await(selector, key, SelectionKey.OP_READ, nDeadline);
					if (m_Socket.read(m_NetIn) < 0) {
						throw new EOFException("peer closed during TLS handshake");
					}
				}
				break;
			default:
				return;
			}
		}
	}

	static void await(Selector selector, SelectionKey key, int nOps, long nDeadline) throws IOException {
		long nLeft = nDeadline - System.currentTimeMillis();
		if (nLeft <= 0) {
			throw new SocketTimeoutException("timed out");
		}
		key.interestOps(nOps);
		selector.select(nLeft);
		selector.selectedKeys().clear();
	}
}
