/*
 * Collects the outcome of a connection request in one ResourceResult and a connection factory.
 * Each of the four callbacks overwrites the result code and data, the accept paths set the
 * factory, and the reject paths clear it. Callers read m_ResourceResult and m_ConnectionFactory
 * after a callback has run. Until then the result reads InternalError with "unknown error".
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IResolveResult;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.net4j.IChannel;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResolveResultImpl implements IResolveResult {
    private static Logger logger = LoggerFactory.getLogger(ResolveResultImpl.class);

    ResourceResult       m_ResourceResult;
    /**
     * Assigned by accept and by a successful acceptProxy, and set to null by both rejections; a
     * failing acceptProxy leaves its previous value.
     */
    IConnectionFactory   m_ConnectionFactory;
    ConnectionStore      m_ConnectionStore;

    public ResolveResultImpl(ConnectionStore connectionStore)
    {
        m_ConnectionStore = connectionStore;
        m_ResourceResult = new ResourceResult();
    }

	@Override
    public void accept(IChannel channel, List<String> vectorEncoding) {
        logger.trace("accept");
        // The factory is assigned before the encoding check, so it stays set even when no encoding
        // matches.
        m_ConnectionFactory = new ConnectionStore.StandardConnectionFactory(m_ConnectionStore);
        // The connection store picks its preferred protocol among the offered encodings, and the
        // protocol's name becomes the result data.
        IPacketProtocol packetProtocol = m_ConnectionStore.getBestPacketProtocol(vectorEncoding);
        if ( packetProtocol != null ) {
            m_ResourceResult.resultCode = ResourceResult.ResultCodes.NoError;
            m_ResourceResult.strData = packetProtocol.getName();
        } else {
            m_ResourceResult.resultCode = ResourceResult.ResultCodes.EncodingNotFound;
            m_ResourceResult.strData = "none of the encodings are allowed/available";
            // The failure is written into the result before the throw, so a caller that catches
            // the exception can still read EncodingNotFound.
            throw new InternalException(m_ResourceResult.strData); 
        }
    }

	@Override
    public void acceptProxy(IChannel channel, List<String> vectorEncoding, String strURI, String strConnectOptions) {
    	logger.trace( "acceptRedirect(...)");
        try {
            // The store hands its factory back through this holder while it builds the redirect
            // connection.
            AtomicReference<IConnectionFactory> refFactory = new AtomicReference<IConnectionFactory>();
            // On success, the string the store returns becomes the result data.
            m_ResourceResult.strData = m_ConnectionStore.createRedirectConnection(channel, vectorEncoding, strURI, strConnectOptions, refFactory);
            m_ConnectionFactory = refFactory.get();
            m_ResourceResult.resultCode = ResourceResult.ResultCodes.NoError;
        } catch ( TimeOutException timeOutEx ) {
            m_ResourceResult.resultCode = ResourceResult.ResultCodes.Timeout;
            m_ResourceResult.strData = timeOutEx.getMessage();
        } catch ( RuntimeException ex ) {
            m_ResourceResult.resultCode = ResourceResult.ResultCodes.InternalError;
            m_ResourceResult.strData = ex.getMessage();
        }
    }

	@Override
    public void reject(IChannel channel, int nErrorCode, String strMessage) {
    	logger.trace("reject( " + nErrorCode + ", '" + strMessage + "')");
        m_ConnectionFactory = null;
        m_ResourceResult.resultCode = ResourceResult.ResultCodes.RemoteError;
        // Only this path sets remoteCode; the other callbacks leave its previous value.
        m_ResourceResult.remoteCode = nErrorCode;
        m_ResourceResult.strData = strMessage;
    }

	@Override
    public void rejectRedirect(IChannel channel, String strURI) {
    	logger.trace( "rejectRedirect( '" + strURI + "')");
        m_ConnectionFactory = null;
        m_ResourceResult.resultCode = ResourceResult.ResultCodes.Redirect;
        m_ResourceResult.strData = strURI;
    }

}
