// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One thread and one java.nio Selector for all the channels and listeners of its transports.
 */
class SocketReactor implements ISocketReactor, Runnable {
	private static Logger logger = LoggerFactory.getLogger(SocketReactor.class);

	/**
	 * Handlers do not tell when they queue data, so the write interest of every channel is
	 * recomputed at least this often.
	 */
	private static final int POLL_MS = 5;

	/**
	 * What a selection key is attached to: a channel or a listener.
	 */
	interface Selectable {
		int interestOps();

		void onReady(int nReadyOps);

		void close();
	}

	private final Selector m_Selector;
	private final Queue<Runnable> m_Tasks = new ConcurrentLinkedQueue<>();
	private volatile boolean m_bRunning;
	private Thread m_Thread;

	SocketReactor() {
		try {
			m_Selector = Selector.open();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public void startProcessing() {
		m_bRunning = true;
		m_Thread = new Thread(this);
		m_Thread.setName("SocketReactor[" + m_Thread.getId() + "]");
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	@Override
	public void stopProcessing() {
		m_bRunning = false;
		m_Selector.wakeup();
		try {
			m_Thread.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		for (SelectionKey key : m_Selector.keys()) {
			((Selectable) key.attachment()).close();
		}
		try {
			m_Selector.close();
		} catch (IOException ex) {
			logger.warn("stopProcessing: ", ex);
		}
	}

	/**
	 * Runs task on the reactor thread.
	 */
	void execute(Runnable task) {
		m_Tasks.add(task);
		m_Selector.wakeup();
	}

	/**
	 * Registers on the reactor thread, then runs afterwards there; a channel closed meanwhile is
	 * left out.
	 */
	void register(SelectableChannel channel, Selectable attachment, Runnable afterwards) {
		execute(() -> {
			try {
				channel.register(m_Selector, attachment.interestOps(), attachment);
				afterwards.run();
			} catch (ClosedChannelException ex) {
				logger.debug("register: channel already closed");
			}
		});
	}

	/**
	 * Stops selecting channel before it closes, so no event of a closing socket reaches its handler.
	 */
	void cancel(SelectableChannel channel) {
		SelectionKey key = channel.keyFor(m_Selector);
		if (key != null) {
			key.cancel();
		}
	}

	@Override
	public void run() {
		while (m_bRunning) {
			for (Runnable task; (task = m_Tasks.poll()) != null; ) {
				task.run();
			}
			for (SelectionKey key : m_Selector.keys()) {
				try {
					key.interestOps(((Selectable) key.attachment()).interestOps());
				} catch (RuntimeException ex) {
					// the key was cancelled by a close on another thread
				}
			}
			try {
				m_Selector.select(POLL_MS);
			} catch (IOException ex) {
				logger.error("select: ", ex);
			}
			Iterator<SelectionKey> it = m_Selector.selectedKeys().iterator();
			while (it.hasNext()) {
				SelectionKey key = it.next();
				it.remove();
				try {
					((Selectable) key.attachment()).onReady(key.readyOps());
				} catch (RuntimeException ex) {
					// cancelled by a close on another thread; the reactor goes on
					logger.debug("onReady: ", ex);
				}
			}
		}
	}
}
