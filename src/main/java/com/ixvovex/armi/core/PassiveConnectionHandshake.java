package com.ixvovex.armi.core;

import com.ixvovex.net4j.IChannel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle the handshaking with an incoming connection
 *
 */
class PassiveConnectionHandshake extends ConnectionHandshakeBase {
    private static Logger logger = LoggerFactory.getLogger(PassiveConnectionHandshake.class);
	
	private ConnectionHandshakeThread m_Thread;
	private IChannel m_Channel;
	private IConnectionFactory m_ConnectionFactory;
	private String m_strPacketProtocol;
	private String m_strResource;
	
	/**
	 * Requests are passed to handshakeThread, which later calls completeUseConnection or
	 * completeDisconnect.
	 */
	PassiveConnectionHandshake(IChannel newChannel, ConnectionHandshakeThread handshakeThread) {
		m_Channel = newChannel;
		m_Thread = handshakeThread;
	}
	
	@Override
	protected void onSendResultComplete() {
	    logger.trace("onSendResultComplete");
		if(m_ConnectionFactory!=null) {
			IBaseConnection cnx = m_ConnectionFactory.createConnection(m_Channel, true, m_strPacketProtocol, m_strResource);
			if(cnx!=null) {
				m_Channel.setChannelHandler(cnx);
			}
		}
	}
	
	@Override
	protected void onHandleResult(ResourceResult result) {
	  logger.trace("onHandleResult");
	  logger.warn("not handling result: " + result.resultCode + " : '" + result.strData+"'");
	}
	
	@Override
	protected void onHandleRequest(String strResource, List<String> listEncoding) {
        logger.trace("onHandleRequest");
	    // Queued so the accept decision is made on the handshake thread, not inline.
	    m_Thread.queueRequest(this, strResource, listEncoding);
	}
	
	IChannel getChannel() {
	    logger.trace("getChannel");
        return m_Channel;
	}
	
	/**
	 * Completes the use connection request, called by the handshake thread when
	 * connection accepted
	 * 
	 * @param connectionFactory
	 * @param strPacketProtocol
	 * @param strResource
	 */
	void completeUseConnection(IConnectionFactory connectionFactory, String strPacketProtocol, String strResource) {
	    logger.trace("completeUseConnection");
		// The fields are set before sendResult under the same lock, so onSendResultComplete sees
		// the factory, protocol and resource. NoError is sent with the chosen protocol as data.
		m_Lock.lock();
		try {
			m_ConnectionFactory = connectionFactory;
			m_strPacketProtocol = strPacketProtocol;
			m_strResource = strResource;
			super.sendResult(new ResourceResult(ResourceResult.ResultCodes.NoError, strPacketProtocol));
		} finally {
			m_Lock.unlock();
		}
	}
	
	/**
	 * Completes the use connection request, called by the handshake thread when
	 * connection not allowed, or error occurred.
	 * 
	 * @param r
	 */
	void completeDisconnect(ResourceResult r) {
	    logger.trace("completeDisconnect");
		super.m_Lock.lock();
		try {
			super.sendResult(r);
		} finally {
		    super.m_Lock.unlock();
		}
	}
}
