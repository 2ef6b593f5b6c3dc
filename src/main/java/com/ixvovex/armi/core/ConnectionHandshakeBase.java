/*
 * Runs the framed handshake on a non-blocking channel. queue places one outgoing frame in
 * m_OutMessage for onWrite, and onRead assembles the incoming frame in two phases before
 * handleMessage dispatches it to the subclass as a request or a result. Parse errors, version
 * mismatches and channel loss become ResourceResult values, answered to the peer or reported
 * locally. m_Lock guards the state shared between the reactor thread and callers of sendRequest
 * and sendResult.
 */
package com.ixvovex.armi.core;

import com.ixvovex.net4j.IChannelHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns a fresh channel until a Connection takes it over. Each side sends one message: the client a
 * request, the server a result. A message is a 4-byte big-endian length followed by a JSON object
 * in UTF-8, {"version", "resource", "encodings"} for a request and {"code", "data", "remoteCode"}
 * for a result. onHandleRequest and onHandleResult run with m_Lock held.
 */
abstract class ConnectionHandshakeBase implements IChannelHandler {
	private static Logger logger = LoggerFactory.getLogger(ConnectionHandshakeBase.class);

	/**
	 * Sent in every request and compared by the receiving side; a mismatch is answered with a
	 * VersionMismatch result and onHandleRequest is not called.
	 */
	static final int Version = 1;
	/**
	 * Upper bound in bytes on an incoming message body (65536); a larger or negative length prefix
	 * is treated as a parse error.
	 */
	private static final int MaxMessageLength = 0x10000;

	/**
	 * m_Cond is made from this lock, so code waiting on it must hold m_Lock.
	 */
	protected final Lock m_Lock = new ReentrantLock();
	protected final Condition m_Cond = m_Lock.newCondition();

	private volatile ByteBuffer m_OutMessage; // queued for onWrite, null when there is none
	/**
	 * Tells onWrite whether the queued frame is a result, which decides if onSendResultComplete
	 * runs.
	 */
	private boolean m_bOutIsResult;
	/**
	 * Set once a request has been queued and never cleared; onParseError uses it to decide which
	 * way to report.
	 */
	private boolean m_bRequestSent;
	/**
	 * Collects the 4-byte length prefix across partial reads and is reused for each message.
	 */
	private final ByteBuffer m_InLength = ByteBuffer.allocate(4);
	/**
	 * Body buffer sized from the prefix; null while the prefix is still being read.
	 */
	private ByteBuffer m_InMessage;

	protected abstract void onHandleRequest(String strResource, List<String> listEncoding);

	protected abstract void onHandleResult(ResourceResult result);

	/**
	 * Runs on the reactor thread once a result is fully written.
	 */
	protected abstract void onSendResultComplete();

	void sendRequest(String strResource, List<String> listEncodings) {
		JSONObject message = new JSONObject();
		message.put("version", Version);
		message.put("resource", strResource);
		message.put("encodings", listEncodings);
		queue(message, false);
	}

	/**
	 * org.json drops a key whose value is null, so a null strData is left out and handleMessage
	 * reads it back as null through optString.
	 */
	void sendResult(ResourceResult result) {
		JSONObject message = new JSONObject();
		message.put("code", result.resultCode);
		message.put("data", result.strData);
		message.put("remoteCode", result.remoteCode);
		queue(message, true);
	}

	/**
	 * Overwrites any frame not yet written, so only one outgoing message is held at a time.
	 */
	private void queue(JSONObject message, boolean bResult) {
		// Encoded before the lock is taken. Example: a 20-byte JSON text becomes a 24-byte frame
		// whose first four bytes hold 20 in big-endian order, the ByteBuffer default.
		byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
		m_Lock.lock();
		try {
			m_bOutIsResult = bResult;
			m_bRequestSent |= !bResult;
			// flip sets position 0 and limit at the end, so onWrite sends the whole frame.
			m_OutMessage = ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).flip();
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public boolean hasDataToWrite() {
		return m_OutMessage != null;
	}

	@Override
	public void onWrite(WritableByteChannel channel) throws IOException {
		boolean bResultSent;
		m_Lock.lock();
		try {
			if (m_OutMessage == null) {
				return;
			}
			// A partial write leaves the rest in the buffer for a later call.
			channel.write(m_OutMessage);
			if (m_OutMessage.hasRemaining()) {
				return;
			}
			m_OutMessage = null;
			bResultSent = m_bOutIsResult;
		} finally {
			m_Lock.unlock();
		}
		// Runs after the lock is released, unlike onHandleRequest and onHandleResult.
		if (bResultSent) {
			onSendResultComplete();
		}
	}

	/**
	 * Reads no byte beyond the one message, so what follows it stays for the Connection.
	 */
	@Override
	public void onRead(ReadableByteChannel channel) throws IOException {
		m_Lock.lock();
		try {
			// Phase one fills the 4-byte prefix, phase two the body; each early return keeps the
			// state for the next call, and end of stream in either phase throws
			// ClosedChannelException.
			if (m_InMessage == null) {
				if (channel.read(m_InLength) < 0) {
					throw new ClosedChannelException();
				}
				if (m_InLength.hasRemaining()) {
					return;
				}
				// Example: prefix bytes 00 00 01 00 give 256, so a 256-byte body buffer is
				// allocated.
				int nLength = m_InLength.getInt(0);
				m_InLength.clear();
				// After a bad length the body is not read; the next call treats the following
				// bytes as a new prefix.
				if (nLength < 0 || nLength > MaxMessageLength) {
					onParseError("invalid handshake message length " + nLength);
					return;
				}
				m_InMessage = ByteBuffer.allocate(nLength);
			}
			if (channel.read(m_InMessage) < 0) {
				throw new ClosedChannelException();
			}
			if (m_InMessage.hasRemaining()) {
				return;
			}
			// The backing array holds exactly nLength bytes, the whole body.
			String strMessage = new String(m_InMessage.array(), StandardCharsets.UTF_8);
			// Cleared before dispatch so the next message starts with a fresh prefix.
			m_InMessage = null;
			handleMessage(strMessage);
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * A message without a resource key is taken as a result and anything else as a request; any
	 * missing or mistyped key raises JSONException, which is reported as a parse error.
	 */
	private void handleMessage(String strMessage) {
		try {
			JSONObject message = new JSONObject(strMessage);
			if (!message.has("resource")) {
				// data may be absent and then reads as null, while code and remoteCode must be
				// present.
				onHandleResult(new ResourceResult(message.getInt("code"), message.optString("data", null), message.getInt("remoteCode")));
				return;
			}
			int nVersion = message.getInt("version");
			if (nVersion != Version) {
				sendResult(new ResourceResult(ResourceResult.ResultCodes.VersionMismatch,
						"handshake version " + nVersion + " is not the expected " + Version));
				return;
			}
			List<String> listEncoding = new ArrayList<String>();
			JSONArray encodings = message.getJSONArray("encodings");
			for (int i = 0; i < encodings.length(); i++) {
				listEncoding.add(encodings.getString(i));
			}
			onHandleRequest(message.getString("resource"), listEncoding);
		} catch (JSONException ex) {
			onParseError("unreadable handshake message: " + ex.getMessage());
		}
	}

	/**
	 * The side that sent a request takes the error as its result; the other side answers with it.
	 */
	private void onParseError(String strMessage) {
		logger.warn(strMessage);
		ResourceResult result = new ResourceResult(ResourceResult.ResultCodes.ParseError, strMessage);
		if (m_bRequestSent) {
			onHandleResult(result);
		} else {
			sendResult(result);
		}
	}

	@Override
	public void onClose() {
		onChannelLost(new ResourceResult(ResourceResult.ResultCodes.SocketClosed, "channel closed during handshake"));
	}

	@Override
	public void onError() {
		onChannelLost(new ResourceResult(ResourceResult.ResultCodes.SocketError, "channel error during handshake"));
	}

	/**
	 * Takes m_Lock because onClose and onError arrive without it, so onHandleResult always runs
	 * under the lock.
	 */
	private void onChannelLost(ResourceResult result) {
		m_Lock.lock();
		try {
			onHandleResult(result);
		} finally {
			m_Lock.unlock();
		}
	}
}
