/*
 * Carries out the requesting side of a resource handshake on a channel. negotiateConnection sends
 * the request through the base class, then waits on the inherited lock and condition until
 * onHandleResult records a reply or the configured connect timeout runs out. When the reply is
 * NoError, the connection factory builds a connection and installs it as the channel's handler.
 * The received and abandoned flags link the waiting thread and the callback, so a result that
 * arrives after a timeout is ignored. An incoming request is treated as a ProtocolError result.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IConfig;
import com.ixvovex.net4j.IChannel;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*package*/ class ActiveConnectionHandshake extends ConnectionHandshakeBase
{
	private static Logger logger =
			LoggerFactory.getLogger(ActiveConnectionHandshake.class);
	private IConfig m_Config;
	private IChannel m_Channel;
	private IConnectionFactory m_ConnectionFactory;
	/**
	 * Only onHandleResult sets this, and the wait loop in negotiateConnection ends once it is
	 * true.
	 */
	private boolean m_bResultReceived;
	private boolean m_bWaitAbandoned;
	private ResourceResult m_Result;
	private String m_strResource;

	/*package*/ ActiveConnectionHandshake(IConfig config)
	{
		m_Config = config;
		m_bResultReceived = false;
		m_bWaitAbandoned = false;
		// Starts as an empty result that negotiateConnection fills with Timeout if no reply comes;
		// a received result replaces the object instead.
		m_Result = new ResourceResult();
	}

	/*package*/ ResourceResult negotiateConnection(IChannel channel, IConnectionFactory connectionFactory, String strResource, List<String> listAvailableEncodings)
	{
		logger.trace("negotiateConnection");
		m_Lock.lock();
		try
		{
			int nTimeoutMs = m_Config.getConnectTimeout();
			m_Channel = channel;
			m_ConnectionFactory = connectionFactory;
			m_strResource = strResource;
			super.sendRequest(m_strResource, listAvailableEncodings);
			// awaitNanos returns the time left, so spurious wakeups keep the total bound: a 5000
			// ms timeout becomes 5,000,000,000 ns, and each wakeup goes on with what remains.
			long nanosTimeout = TimeUnit.MILLISECONDS.toNanos(nTimeoutMs);
			try
			{
				while (!m_bResultReceived && (nanosTimeout > 0))
				{
					nanosTimeout = m_Cond.awaitNanos(nanosTimeout);
				}
			}
			catch (InterruptedException ex)
			{
				logger.error("InterruptedException : " + ex.getMessage());
			}
		
			// Reached on timeout or interrupt. The abandoned flag makes a late result get dropped,
			// so the returned Timeout result is not overwritten.
			if (!m_bResultReceived)
			{
				m_bWaitAbandoned = true;
				m_Result.resultCode = ResourceResult.ResultCodes.Timeout;
				m_Result.strData = "timeout expired";
			}
		}
		finally
		{
			m_Lock.unlock();
		}
		return m_Result;
	}
	
	@Override
	protected void onSendResultComplete()
	{
		
	}

	@Override
	protected void onHandleResult(ResourceResult result)
	{
		logger.trace("onHandleResult");
		// Once negotiateConnection has given up, a late result must not replace the Timeout result
		// it returned or install a handler on the channel.
		if (m_bWaitAbandoned)
		{
			return;
		}
		m_Result = result;
		switch (m_Result.resultCode) 
		{
		case ResourceResult.ResultCodes.NoError:
			// Only a NoError result builds a connection, and its strData goes to the factory along
			// with the requested resource; if the factory returns null, the channel keeps its
			// current handler.
			IBaseConnection cnx = m_ConnectionFactory.createConnection(m_Channel, false, m_Result.strData, m_strResource);
			if (cnx != null)
			{
				m_Channel.setChannelHandler(cnx);
			}
			break;
		default:
			break;
		}

		// The flag is set and the signal sent last, so the waiter wakes only after the result and
		// any new handler are in place.
		m_Channel = null;
		m_bResultReceived = true;
		m_Cond.signal();
	}

	// RESPONDER CALLBACKS BEYOND THIS POINT
	
	@Override
	protected void onHandleRequest(String strResource, List<String> listEncoding)
	{
		logger.trace("onHandleRequest");
		// On the active side an incoming request counts as a failed result, which also wakes the
		// waiter.
		onHandleResult(new ResourceResult(ResourceResult.ResultCodes.ProtocolError, "unexpected request"));
	}

}
