// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tcp and ssl transports; ssl takes its keys from the JDK's default SSLContext.
 */
class TransportProtocol implements ITransportProtocol {
	private static Logger logger = LoggerFactory.getLogger(TransportProtocol.class);

	private final String m_strName;
	private final SocketReactor m_Reactor;
	private final NetConfig m_Config;

	TransportProtocol(String strName, SocketReactor reactor, NetConfig config) {
		m_strName = strName;
		m_Reactor = reactor;
		m_Config = config;
	}

	@Override
	public String getName() {
		return m_strName;
	}

	/**
	 * Wraps a connected socket. For ssl the TLS handshake runs first, on selector and key, with
	 * the default SSLContext, which reads the javax.net.ssl.* properties on first use.
	 */
	private NetChannel open(SocketChannel socket, Selector selector, SelectionKey key, String strHost, int nPort,
			boolean bClient, IChannelHandler handler) throws IOException {
		if (!"ssl".equals(m_strName)) {
			return new NetChannel(m_Reactor, socket, null, m_strName, strHost, handler);
		}
		SSLEngine engine;
		try {
			engine = SSLContext.getDefault().createSSLEngine(strHost, nPort);
		} catch (NoSuchAlgorithmException ex) {
			throw new SSLException("no TLS context", ex);
		}
		engine.setUseClientMode(bClient);
		NetChannel channel = new NetChannel(m_Reactor, socket, engine, m_strName, strHost, handler);
		channel.handshake(selector, key, System.currentTimeMillis() + m_Config.getHandshakeTimeoutMs());
		return channel;
	}

	private void configure(NetworkChannel channel) throws IOException {
		channel.setOption(StandardSocketOptions.SO_RCVBUF, m_Config.getSocketBufferSize());
		if (channel instanceof SocketChannel) {
			((SocketChannel) channel).configureBlocking(false);
			channel.setOption(StandardSocketOptions.SO_SNDBUF, m_Config.getSocketBufferSize());
			channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
		}
	}

	/**
	 * Connecting and the TLS handshake block the caller, each up to its own timeout.
	 */
	@Override
	public IChannel connect(String strHost, int nPort, int nTimeoutMs, IChannelHandler handler) throws IOException {
		SocketChannel socket = SocketChannel.open();
		NetChannel channel;
		try (Selector selector = Selector.open()) {
			configure(socket);
			SelectionKey key = socket.register(selector, 0);
			long nDeadline = System.currentTimeMillis() + nTimeoutMs;
			if (!socket.connect(new InetSocketAddress(strHost, nPort))) {
				while (!socket.finishConnect()) {
					NetChannel.await(selector, key, SelectionKey.OP_CONNECT, nDeadline);
				}
			}
			channel = open(socket, selector, key, strHost, nPort, true, handler);
		} catch (IOException | RuntimeException ex) {
			socket.close();
			throw ex instanceof IOException ? (IOException) ex
					: new IOException("cannot connect to " + strHost + ":" + nPort, ex);
		}
		channel.register();
		return channel;
	}

	@Override
	public ServerSocketChannel listen(String strHost, int nPort, Function<IChannel, IChannelHandler> acceptor)
			throws IOException {
		ServerSocketChannel server = ServerSocketChannel.open();
		try {
			configure(server);
			server.bind(strHost == null ? new InetSocketAddress(nPort) : new InetSocketAddress(strHost, nPort));
			server.configureBlocking(false);
		} catch (IOException ex) {
			server.close();
			throw ex;
		}
		m_Reactor.register(server, new SocketReactor.Selectable() {
			@Override
			public int interestOps() {
				return SelectionKey.OP_ACCEPT;
			}

			@Override
			public void onReady(int nReadyOps) {
				try {
					SocketChannel socket = server.accept();
					if (socket != null) {
						// the TLS handshake must not hold up the reactor
						new Thread(() -> accept(socket, acceptor), "Accept[" + m_strName + "]").start();
					}
				} catch (IOException ex) {
					logger.warn("accept: ", ex);
				}
			}

			@Override
			public void close() {
				try {
					server.close();
				} catch (IOException ex) {
					logger.debug("close: ", ex);
				}
			}
		}, () -> {});
		return server;
	}

	private void accept(SocketChannel socket, Function<IChannel, IChannelHandler> acceptor) {
		NetChannel channel;
		try (Selector selector = Selector.open()) {
			configure(socket);
			channel = open(socket, selector, socket.register(selector, 0), null, -1, false, null);
		} catch (IOException | RuntimeException ex) {
			logger.warn("accept: {}", ex.toString());
			try {
				socket.close();
			} catch (IOException closeEx) {
				logger.debug("close: ", closeEx);
			}
			return;
		}
		channel.setChannelHandler(acceptor.apply(channel));
		channel.register();
	}
}
