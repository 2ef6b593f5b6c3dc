/*
 * Central registry for one core's networking. Transport protocols, chosen by URI scheme, open or
 * accept channels; each new channel runs a handshake, and a connection factory then turns it into
 * a Connection or, for proxied requests, a ForwardConnection that the store records.
 * obtainConnection reuses an open connection or negotiates a new one and follows redirects, while
 * listen services track their accepted channels so they can close them. Shared maps are guarded by
 * the store's monitor and copied before any connection or channel is called, and shutdown tears
 * everything down in order.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.IConnectionService;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IResourceResolver;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.ITransportProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes and keeps the connections of one core: the transports and packet protocols it offers, its
 * listen services, and the connections opened or accepted through them. No connection is called
 * while this store's lock is held, because connections call removeConnection under their own
 * lock.
 */
class ConnectionStore implements IConnectionFactoryResolver {
    private static Logger logger = LoggerFactory.getLogger(ConnectionStore.class);

    /**
     * Time in milliseconds each connection gets to flush during shutdown(true); shutdown(false)
     * passes 0 instead.
     */
    private static final int FlushTimeoutMs = 1000;

    private final Engine m_Core;
    private final IConfig m_Config;
    private final DispatcherPool m_DispatcherPool;
    private final IResourceResolver m_ResourceResolver;
    /**
     * Started in the constructor and stopped only by shutdown; accepted channels run their passive
     * handshakes on it.
     */
    private final ConnectionHandshakeThread m_HandshakeThread;
    /**
     * Keyed by protocol name and matched against a URI's scheme; registering a name again replaces
     * the earlier protocol.
     */
    private final Map<String, ITransportProtocol> m_mapTransportProtocol = new HashMap<>();
    /**
     * In registration order, which is the order of preference offered to the server.
     */
    private final Map<String, IPacketProtocol> m_mapPacketProtocol = new LinkedHashMap<>();
    /**
     * Each connection with the URI it was opened with; null for accepted ones.
     */
    private final Map<IBaseConnection, String> m_mapConnection = new LinkedHashMap<>();
    /**
     * Started services in start order; a service removes itself when it closes.
     */
    private final List<ListenService> m_listListenService = new ArrayList<>();

    ConnectionStore(Engine core, IConfig config, DispatcherPool dispatcherPool, IResourceResolver resourceResolver) {
        m_Core = core;
        m_Config = config;
        m_DispatcherPool = dispatcherPool;
        m_ResourceResolver = resourceResolver;
        m_HandshakeThread = new ConnectionHandshakeThread(this);
        m_HandshakeThread.startProcessing();
    }

    /**
     * Makes a Connection for each channel that a handshake accepts, and keeps it in the store.
     */
    static class StandardConnectionFactory implements IConnectionFactory {
        private final ConnectionStore m_ConnectionStore;
        Connection m_Connection; // the connection made last

        StandardConnectionFactory(ConnectionStore connectionStore) {
            m_ConnectionStore = connectionStore;
        }

        @Override
        public IBaseConnection createConnection(IChannel channel, boolean bServer, String strType, String strReference) {
            ConnectionStore store = m_ConnectionStore;
            m_Connection = new Connection(store.m_Core, store, bServer, channel, store.getPacketProtocol(strType),
                    store.m_DispatcherPool, strReference);
            store.addConnection(m_Connection);
            return m_Connection;
        }
    }

    /**
     * Accepts connections on one bound socket.
     */
    class ListenService implements IConnectionService {
        private final String m_strBindURI;
        /**
         * Set once listen succeeds and names the real host and bound port.
         */
        private String m_strLocalURI;
        private ServerSocketChannel m_Server;
        /**
         * Channels accepted here; closed ones drop out once nothing else refers to them.
         */
        private final Set<IChannel> m_setChannel = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

        ListenService(String strBindURI) {
            m_strBindURI = strBindURI;
        }

        /**
         * Called for every accepted channel: the channel is remembered for close(true) and gets a
         * passive handshake on the shared thread.
         */
        private IChannelHandler accept(IChannel channel) {
            m_setChannel.add(channel);
            return new PassiveConnectionHandshake(channel, m_HandshakeThread);
        }

        @Override
        public String getLocalURI() {
            return m_strLocalURI;
        }

        @Override
        public String object2uri(ISkeletonObject ro) {
            return m_strLocalURI + "?" + ro.getLocalObjectId();
        }

        @Override
        public void close() {
            close(true);
        }

        /**
         * The store lock is released before the server socket and channels are closed, so no
         * channel is called while it is held.
         */
        void close(boolean bCloseConnections) {
            synchronized (ConnectionStore.this) {
                m_listListenService.remove(this);
            }
            try {
                m_Server.close();
            } catch (IOException ex) {
                logger.warn("close: ", ex);
            }
            if (bCloseConnections) {
                List<IChannel> listChannel;
                // Iterating a synchronized set requires its lock; the copy lets the channels be
                // closed without holding it.
                synchronized (m_setChannel) {
                    listChannel = new ArrayList<>(m_setChannel);
                }
                // each channel tells its handler, so the connection on it closes too
                for (IChannel channel : listChannel) {
                    channel.close();
                }
            }
        }
    }

    synchronized void registerTransportProtocol(ITransportProtocol transportProtocol) {
        m_mapTransportProtocol.put(transportProtocol.getName(), transportProtocol);
    }

    /**
     * A name registered again keeps its first position, since LinkedHashMap keeps insertion order
     * for existing keys.
     */
    synchronized void registerPacketProtocol(IPacketProtocol packetProtocol) {
        m_mapPacketProtocol.put(packetProtocol.getName(), packetProtocol);
    }

    synchronized IPacketProtocol getPacketProtocol(String strName) {
        IPacketProtocol packetProtocol = m_mapPacketProtocol.get(strName);
        if (packetProtocol == null) {
            throw new InvalidUseException("packet protocol '" + strName + "' is not available");
        }
        return packetProtocol;
    }

    /**
     * The first of the offered names that is registered here, else null.
     */
    synchronized IPacketProtocol getBestPacketProtocol(List<String> listNames) {
        for (String strName : listNames) {
            if (m_mapPacketProtocol.containsKey(strName)) {
                return m_mapPacketProtocol.get(strName);
            }
        }
        return null;
    }

    /**
     * Looked up by the URI scheme; a URI without a scheme finds nothing and throws.
     */
    private synchronized ITransportProtocol getTransportProtocol(URI uri) {
        ITransportProtocol transportProtocol = m_mapTransportProtocol.get(uri.getScheme());
        if (transportProtocol == null) {
            throw new InvalidUseException("transport protocol '" + uri.getScheme() + "' is not available");
        }
        return transportProtocol;
    }

    /**
     * Turns a URISyntaxException into InvalidUseException and keeps it as the cause.
     */
    private static URI parse(String strURI) {
        try {
            return new URI(strURI);
        } catch (URISyntaxException ex) {
            throw new InvalidUseException("invalid URI '" + strURI + "'", ex);
        }
    }

    /**
     * Without a port, or with port 0, a free port is bound. The local URI names the bound port.
     * A "*" host binds every interface; like no host, the local URI then names this machine.
     */
    IConnectionService startListenService(String strBindURI, String strOptions) {
        logger.trace("startListenService('{}', '{}')", strBindURI, strOptions);
        boolean bAnyHost = strBindURI.matches("[^:/]+://\\*.*");
        URI uri = parse(bAnyHost ? strBindURI.replaceFirst("\\*", "0.0.0.0") : strBindURI);
        ListenService service = new ListenService(strBindURI);
        try {
            String strHost = uri.getHost() != null && !bAnyHost ? uri.getHost() : InetAddress.getLocalHost().getHostName();
            // getPort returns -1 when no port is given, and max turns that into 0, a free port;
            // listen still receives the raw host, which is null when none was given.
            service.m_Server = getTransportProtocol(uri).listen(uri.getHost(), Math.max(uri.getPort(), 0), service::accept);
            // The bound port is read back, so port 0 resolves to the port actually chosen.
            int nPort = ((InetSocketAddress) service.m_Server.getLocalAddress()).getPort();
            service.m_strLocalURI = uri.getScheme() + "://" + strHost + ":" + nPort + uri.getPath();
        } catch (IOException ex) {
            throw new InternalException("unable to listen on '" + strBindURI + "'", ex);
        }
        // Recorded only after a successful bind, so a failure leaves nothing registered.
        synchronized (this) {
            m_listListenService.add(service);
        }
        return service;
    }

    /**
     * Finds a started service by its bind URI or its local URI.
     */
    synchronized IConnectionService getListenService(String strName) {
        // Linear scan in start order; the first service matching either URI wins.
        for (ListenService service : m_listListenService) {
            if (strName.equals(service.m_strBindURI) || strName.equals(service.m_strLocalURI)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Works on a copy, because each close removes its service from the list under the store lock.
     */
    void stopListenServices(boolean bCloseConnections) {
        List<ListenService> listService;
        synchronized (this) {
            listService = new ArrayList<>(m_listListenService);
        }
        for (ListenService service : listService) {
            service.close(bCloseConnections);
        }
    }

    private synchronized void addConnection(IBaseConnection connection) {
        m_mapConnection.put(connection, null);
    }

    synchronized void removeConnection(IBaseConnection connection) {
        m_mapConnection.remove(connection);
    }

    /**
     * The connect timeout comes from the configuration; an IOException becomes a
     * ConnectionException with the cause's text in the message.
     */
    private IChannel connect(URI uri, IChannelHandler handler) {
        try {
            return getTransportProtocol(uri).connect(uri.getHost(), uri.getPort(), m_Config.getConnectTimeout(), handler);
        } catch (IOException ex) {
            throw new ConnectionException("unable to connect to '" + uri + "': " + ex);
        }
    }

    /**
     * Reuses an open connection whose remote URI, or the URI it was opened with, is strURI;
     * otherwise connects and follows redirects.
     */
    Connection obtainConnection(String strURI, String strOptions) {
        logger.trace("obtainConnection('{}')", strURI);
        List<Map.Entry<IBaseConnection, String>> listEntry;
        // Entries are copied under the lock and checked outside it, because isOpen and
        // getRemoteURI call into the connections.
        synchronized (this) {
            listEntry = new ArrayList<>(m_mapConnection.entrySet());
        }
        for (Map.Entry<IBaseConnection, String> entry : listEntry) {
            IBaseConnection connection = entry.getKey();
            // Only Connection instances count; any other IBaseConnection in the map is passed
            // over.
            if (connection instanceof Connection && connection.isOpen()
                    && (strURI.equals(connection.getRemoteURI()) || strURI.equals(entry.getValue()))) {
                return (Connection) connection;
            }
        }
        URI uri = parse(strURI);
        ActiveConnectionHandshake handshake = new ActiveConnectionHandshake(m_Config);
        StandardConnectionFactory factory = new StandardConnectionFactory(this);
        IChannel channel = connect(uri, handshake);
        List<String> listEncoding;
        synchronized (this) {
            // A snapshot in registration order, so registrations made during negotiation do not
            // change this offer.
            listEncoding = new ArrayList<>(m_mapPacketProtocol.keySet());
        }
        // On success the factory has already made the connection and added it to the store.
        ResourceResult result = handshake.negotiateConnection(channel, factory, uri.getPath(), listEncoding);
        if (result.resultCode == ResourceResult.ResultCodes.NoError) {
            synchronized (this) {
                // replace acts only while the connection is still stored, so one that already
                // closed and removed itself is not put back; from now on strURI finds it.
                m_mapConnection.replace(factory.m_Connection, strURI);
            }
            return factory.m_Connection;
        }
        // Every failure closes the channel before a redirect or an exception.
        channel.close();
        switch (result.resultCode) {
        case ResourceResult.ResultCodes.Redirect:
            // The redirect starts over with the URI the server sent, including the reuse check and
            // a new channel.
            return obtainConnection(result.strData, strOptions);
        case ResourceResult.ResultCodes.Timeout:
            throw new TimeOutException("connecting to '" + strURI + "': " + result.strData);
        default:
            throw new ConnectionException("connecting to '" + strURI + "' failed with code " + result.resultCode
                    + " (remote code " + result.remoteCode + "): " + result.strData);
        }
    }

    @Override
    public ResourceResult resolveConnectionFactory(IChannel channel, String strResource, List<String> listEncoding,
            AtomicReference<IConnectionFactory> result) {
        // The resolver reports through ResolveResultImpl; its factory is handed out through result
        // and its ResourceResult is returned.
        ResolveResultImpl resolveResult = new ResolveResultImpl(this);
        m_ResourceResolver.onResolve(m_Core, channel, strResource, listEncoding, resolveResult);
        result.set(resolveResult.m_ConnectionFactory);
        return resolveResult.m_ResourceResult;
    }

    /**
     * Negotiates with strURI on behalf of the client on passiveChannel. On success refFactory pairs
     * the two channels in a ForwardConnection, and the protocol the target chose is returned.
     */
    String createRedirectConnection(IChannel passiveChannel, List<String> listEncoding, String strURI, String strOptions,
            AtomicReference<IConnectionFactory> refFactory) {
        URI uri = parse(strURI);
        ActiveConnectionHandshake handshake = new ActiveConnectionHandshake(m_Config);
        // The target is dialled for each proxied request; nothing here reuses an existing
        // connection.
        IChannel activeChannel = connect(uri, handshake);
        // no connection is made on the target side until the client's channel is paired with it
        ResourceResult result = handshake.negotiateConnection(activeChannel, (channel, bServer, strType, strReference) -> null,
                uri.getPath(), listEncoding);
        if (result.resultCode != ResourceResult.ResultCodes.NoError) {
            // Any refusal closes the target channel; a timeout becomes TimeOutException and every
            // other code becomes InternalException.
            activeChannel.close();
            if (result.resultCode == ResourceResult.ResultCodes.Timeout) {
                throw new TimeOutException(result.strData);
            }
            throw new InternalException("proxy target '" + strURI + "' refused with code " + result.resultCode + ": " + result.strData);
        }
        // This factory runs later, when the client's handshake completes: it pairs the client
        // channel with activeChannel and moves activeChannel's events to the forward connection's
        // peer handler.
        refFactory.set((channel, bServer, strType, strReference) -> {
            ForwardConnection forward = new ForwardConnection(this, m_Core, channel, activeChannel, strReference, m_Config);
            activeChannel.setChannelHandler(forward.getPeer());
            // Stored like any other connection, so shutdown reaches it.
            addConnection(forward);
            return forward;
        });
        return result.strData;
    }

    /**
     * Stops listening, shuts every connection down, flushing queued packets first when asked, and
     * stops the handshake thread.
     */
    void shutdown(boolean bFlushMessages) {
        // With false, the services do not close their accepted channels; those connections are
        // shut down below from the store's own list.
        stopListenServices(false);
        List<IBaseConnection> listConnection;
        synchronized (this) {
            listConnection = new ArrayList<>(m_mapConnection.keySet());
        }
        for (IBaseConnection connection : listConnection) {
            connection.shutdown(bFlushMessages, bFlushMessages ? FlushTimeoutMs : 0);
        }
        // Stopped after every stored connection has been shut down.
        m_HandshakeThread.stopProcessing();
    }
}
