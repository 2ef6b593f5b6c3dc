/*
 * Implements the core runtime. The constructor builds every component into an Impl, starts the
 * dispatcher threads, the socket reactor and the heartbeat thread, and only then publishes the
 * Impl in m_pImpl under a fair lock. Most public methods call getImpl to take a shallow snapshot
 * of the component references under that lock. They then work on the snapshot without holding the
 * lock, mostly by delegating to the connection store, the object registry or the heartbeat thread.
 * Shutdown first swaps m_pImpl to null, so later getImpl calls fail with InternalException, and
 * then stops the components one by one.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IChildProcessFactory;
import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.IConnectionService;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IHeartbeatMonitor;
import com.ixvovex.armi.IHeartbeatMonitorCallback;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IObjectRegister;
import com.ixvovex.armi.IObjectRegistrar;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.IRemoteInvocationContext;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IResourceResolver;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.ISlaveProcess;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.jsonenc.PacketProtocol;
import com.ixvovex.net4j.ISocketReactor;
import com.ixvovex.net4j.ITransportProtocol;
import com.ixvovex.net4j.Net;
import com.ixvovex.net4j.NetConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Engine implements ICore
{
    private static Logger logger = LoggerFactory.getLogger(Engine.class);

    /**
     * Fair lock guarding the m_pImpl reference. Outside the constructor it is held only to read,
     * copy or clear that reference, so calls into components run without it.
     */
    private final  Lock m_Lock = new  ReentrantLock(true);
    /**
     * Bundle of every component reference the engine owns. Copies share the same component
     * objects.
     */
    class Impl
    {
        DispatcherPool    m_DispatcherPool;
        ObjectRegistry m_ObjectRegistry;
        ConnectionStore    m_ConnectionStore;
        LocalObjectStore m_LocalObjectStore;
        RemoteObjectStoreManager m_RemoteObjectStoreManager;
        ISocketReactor m_SocketReactor;
        ITransportProtocol m_TCP;
        ITransportProtocol m_SSL;
        IPacketProtocol m_Json;
        IPacketProtocol m_Binary;
        HeartBeatMonitorThread m_HeartbeatMonitorThread;
        IConfig m_Config;
        ChildProcessFactory m_ChildProcessFactory;
        Map<String, String> m_Environment;

        public Impl()
        {
        }

        /**
         * Shallow copy: only references are copied. Nulling a field on a copy leaves m_pImpl
         * untouched, while calls made through a copy reach the same shared components.
         */
        public Impl(Impl otherImpl)
        {
            m_DispatcherPool           = otherImpl.m_DispatcherPool;
            m_ObjectRegistry        = otherImpl.m_ObjectRegistry;
            m_ConnectionStore        = otherImpl.m_ConnectionStore;
            m_LocalObjectStore      = otherImpl.m_LocalObjectStore;
            m_RemoteObjectStoreManager  = otherImpl.m_RemoteObjectStoreManager;
            m_SocketReactor         = otherImpl.m_SocketReactor;
            m_TCP                     = otherImpl.m_TCP;
            m_SSL                     = otherImpl.m_SSL;
            m_Json                    = otherImpl.m_Json;
            m_Binary                = otherImpl.m_Binary;
            m_HeartbeatMonitorThread = otherImpl.m_HeartbeatMonitorThread;
            m_Config                = otherImpl.m_Config;
            m_ChildProcessFactory   = otherImpl.m_ChildProcessFactory;
            m_Environment           = otherImpl.m_Environment;
        }
    };

    /**
     * Null until the constructor finishes and again after shutdown. getImpl turns that state into
     * an InternalException.
     */
    Impl m_pImpl;

    public Engine(IResourceResolver resourceResolver, IConfig config, Map<String, String> env)
    {
        // The lock is held for the whole build, so another thread sees m_pImpl either null or
        // complete. If any step throws, m_pImpl stays null and every later getImpl call throws.
        m_Lock.lock();

        try
        {
          Impl pImpl = new Impl();

          logger.trace("Initializing Configuration");
          pImpl.m_Config = config;

          pImpl.m_Environment = env;

          logger.trace("Creating ObjectRegistry");
          // m_pImpl is still null here, so any getImpl call that these components make back into
          // the engine before the constructor ends would throw InternalException.
          pImpl.m_ObjectRegistry = new ObjectRegistry(this);

          logger.trace("Creating Dispatcher Pool");
          pImpl.m_DispatcherPool = new DispatcherPool();

          logger.trace("Creating Local ObjectStore");
          pImpl.m_LocalObjectStore = new LocalObjectStore();

          logger.trace("Creating ConnectionStore");
          // The connection store takes the config and the dispatcher pool, which is why they are
          // created first. Transport and packet protocols are registered into it further down.
          pImpl.m_ConnectionStore =new ConnectionStore(this, pImpl.m_Config, pImpl.m_DispatcherPool, resourceResolver);

          logger.trace("Starting Dispatcher Threads");
          // The number of dispatcher threads comes from the config.
          pImpl.m_DispatcherPool.startProcessing(this, pImpl.m_Config.getDispatcherThreads());

          logger.trace("Registering the root object for remote invocation");
          // The local object store is the root object and is registered under the fixed id _ID_,
          // not an id the registry hands out.
          pImpl.m_ObjectRegistry.register(LocalObjectStore._ID_, pImpl.m_LocalObjectStore);

          logger.trace("Creating and starting the SelectReactor");
          // The TCP and SSL transports are both built on this reactor, so it must exist and be
          // running before them.
          pImpl.m_SocketReactor = Net.createSocketReactor();
          pImpl.m_SocketReactor.startProcessing();


          // One NetConfig carries the SSL handshake timeout and the socket buffer size for both
          // transports.
          NetConfig netConfig =new  NetConfig();
          netConfig.setHandshakeTimeoutMs(pImpl.m_Config.getSSLHandshakeTimeoutMs());
          netConfig.setSocketBufferSize(pImpl.m_Config.getSocketBufferSize());

          // Each transport and packet protocol is created only when the config allows it. A
          // disallowed one stays null and is never registered with the connection store.
          if (pImpl.m_Config.isTCPAllowed())
          {
              logger.trace("Creating and registering TCP Transport protocol");
              pImpl.m_TCP  = Net.createTCPTransportProtocol(pImpl.m_SocketReactor,  netConfig);
              pImpl.m_ConnectionStore.registerTransportProtocol(pImpl.m_TCP);
          }

          if (pImpl.m_Config.isSSLAllowed())
          {
              logger.trace("Creating and registering SSL Transport protocol");

              pImpl.m_SSL = Net.createSSLTransportProtocol(pImpl.m_SocketReactor , netConfig);

              pImpl.m_ConnectionStore.registerTransportProtocol(pImpl.m_SSL);
          }

          if (pImpl.m_Config.isJSONAllowed())
          {
              logger.trace("Creating and registering JsonEncoding Packet protocol");

              // The config flag chooses whether this JSON encoding writes byte sequences as
              // Base64.
              pImpl.m_Json =new PacketProtocol(pImpl.m_Config.isJSONByteSequenceBase64());

              pImpl.m_ConnectionStore.registerPacketProtocol(pImpl.m_Json);
          }

          if (pImpl.m_Config.isBinaryAllowed())
          {
              logger.trace("Creating and registering BinaryEncoding Packet protocol");
              // Fully qualified because the JSON PacketProtocol is imported under the same simple
              // name.
              pImpl.m_Binary =new com.ixvovex.armi.binenc.PacketProtocol(pImpl.m_Config.getBinaryPacketBufferSize());

              pImpl.m_ConnectionStore.registerPacketProtocol(pImpl.m_Binary);
          }

          logger.trace("Initializing HeartbeatMonitorThread");
          pImpl.m_HeartbeatMonitorThread = new HeartBeatMonitorThread(pImpl.m_Config);
          pImpl.m_HeartbeatMonitorThread.startMonitoring();

          logger.trace("Starting ChildProcessFactory");
          pImpl.m_ChildProcessFactory = new ChildProcessFactory(this, "SlaveDriver");

          logger.trace("Creating Remote ObjectStore Manager");
          pImpl.m_RemoteObjectStoreManager = new RemoteObjectStoreManager(this);

          // The version file is only logged. At most 100 bytes from a single read end up in the
          // message, and nothing is logged when the file is missing, read returns 0 or -1, or an
          // IOException leaves len at 0.
          URL filename = Thread.currentThread().getContextClassLoader().getResource("Version.txt");

          byte [] versionarray = new byte[100];
          int len = 0;

          if (filename != null)
          {
            try (InputStream is = filename.openStream())
            {
              len = is.read(versionarray) ;
            }
            catch (IOException ex)
            {
              logger.error("Couldn't read version file");
            }
          }
          if(len > 0)
          {

            String version = new String(versionarray, 0, len);

            logger.info("ARMI {}", version);
          }

          // Published as a copy of the local Impl while still under the lock. Only from this point
          // does getImpl succeed.
          m_pImpl = new Impl(pImpl);
        }
        finally
        {
            m_Lock.unlock();
        }
    }

    /**
     * bFlushMessages is handed to the connection store's shutdown: shutdown passes false and
     * flushAndShutdown passes true.
     */
    private void shutdownInternal(boolean bFlushMessages)
    {
        // getImpl throws once m_pImpl is null, so a second shutdown raises InternalException here
        // before anything is stopped. The null check below matters only when two shutdowns race.
        Impl impl = getImpl();

        logger.trace("Stopping ChildProcessFactory");
        // Runs before m_pImpl is cleared. Setting the field to null changes only this local
        // snapshot, not m_pImpl.
        impl.m_ChildProcessFactory.terminate();
        impl.m_ChildProcessFactory = null;

        Impl pImpl = null;
        m_Lock.lock();
        try
        {
            if (m_pImpl == null)
            {
                return;
            }

            // Takes ownership. After this no getImpl call succeeds, and the teardown below works
            // on the private copy without the lock.
            pImpl = new Impl(m_pImpl);
            m_pImpl = null;
        }
        finally
        {
            m_Lock.unlock();
        }

        logger.trace("Stopping RemoteObjectStoreManager");
        pImpl.m_RemoteObjectStoreManager = null;


        logger.trace("deinitializing HeartbeatMonitorThread");
        // Monitoring stops before the connection store shuts down, and connections shut down
        // before the reactor they use is stopped.
        pImpl.m_HeartbeatMonitorThread.stopMonitoring();
        pImpl.m_HeartbeatMonitorThread = null;

        logger.trace("Terminating all (still) exisiting connections and services");
        pImpl.m_ConnectionStore.shutdown( bFlushMessages );

        logger.trace("releasing BinaryEncoding Packet protocol");
        pImpl.m_Binary = null;

        logger.trace("releasing JsonEncoding Packet protocol");
        pImpl.m_Json = null;

        logger.trace("releasing HTTPS Transport protocol");
        pImpl.m_SSL = null;

        logger.trace("releasing TCP Transport protocol");
        pImpl.m_TCP = null;

        logger.trace("stopping and releasing SelectReactor");
        pImpl.m_SocketReactor.stopProcessing();
        pImpl.m_SocketReactor = null;


        logger.trace("Unregistering local ObjectStore object");
        // The root object registered under _ID_ in the constructor is removed before the registry
        // terminates. The dispatcher threads are stopped only after that.
        pImpl.m_ObjectRegistry.unregister(pImpl.m_LocalObjectStore);
        pImpl.m_ObjectRegistry.terminate();

        logger.trace("Stopping dispatcher threads");
        pImpl.m_DispatcherPool.stopProcessing();

        logger.trace("Destroying ConnectionStore");
        pImpl.m_ConnectionStore = null;

        logger.trace("Destroying dispatcher pool");
        pImpl.m_DispatcherPool = null;

        logger.trace("Destroying ObjectRegistry");
        pImpl.m_ObjectRegistry = null;
    }

    private Impl getImpl()
    {
      Impl pImpl=null;
      m_Lock.lock();
      try
      {
        if (m_pImpl == null)
        {
            throw new InternalException("core was already deinitialized or not yet initialized");
        }

        pImpl = new Impl(m_pImpl);
      }
      finally
      {
          m_Lock.unlock();
      }

      return pImpl;
    }

    public void shutdown() { shutdownInternal(false); }
    public void flushAndShutdown() { shutdownInternal(true); }

    /**
     * Same as the two-argument form, with null options.
     */
    public IRemoteObject uri2object(String strURI ) throws  TimeOutException
    {
        return uri2object( strURI , null);
    }

    public IRemoteObject uri2object(String strURI, String strOptions ) throws  TimeOutException
    {
        logger.trace("uri2object('" + strURI + "', '" + (strOptions!=null?strOptions:"") +"' )");
        Impl impl = getImpl();
        int localObjectId;

        URI theURI = null;
        try
        {
            theURI = new URI(strURI);
        }
        catch (URISyntaxException se )
        {
          logger.error("uri2obbkect: ",  se);
          throw new InvalidUseException("uri2object:", se);
        }



        String strConnectionURI = theURI.getScheme();

        strConnectionURI += "://";

        strConnectionURI += theURI.getAuthority();
        strConnectionURI += theURI.getPath();

        // A URI without a query is rejected before any connection is attempted.
        if (theURI.getQuery() == null)
        {
            throw new InvalidUseException("uri2object: '" + strURI + "' names no object id");
        }
        localObjectId = Integer.decode(theURI.getQuery());

        // The connection is obtained before the id is checked. An id of 0 therefore still goes
        // through obtainConnection and then yields null.
        Connection connection = impl.m_ConnectionStore.obtainConnection(strConnectionURI,  strOptions);

        if ( localObjectId == 0 || connection == null)
        {
            return null;
        }

        return new RemoteObject(localObjectId, connection);
    }

    public void activate(ISkeletonObject hostedObj)
    {
        logger.trace("activate");
        Impl impl = getImpl();

        // Hands the skeleton to the registry, where getHostedObject later looks it up by id.
        // deactivate below removes it again.
        impl.m_ObjectRegistry.register(hostedObj);
    }

    public void deactivate(ISkeletonObject hostedObj)
    {
        logger.trace("deactivate");
        Impl impl = getImpl();

        impl.m_ObjectRegistry.unregister(hostedObj);
    }

    /**
     * Passes an empty options string, whereas the uri2object overload passes null.
     */
    public IConnectionService startListenService(String strBindURI)
    {
        logger.trace("startListenService('" +  strBindURI + "')" );
        return startListenService(strBindURI, "");
    }

    public IConnectionService startListenService(
            String strBindURI, String strBindOptions  )
    {
        logger.trace("startListenService('" +  strBindURI + "', '" + strBindOptions + "')" );
        Impl impl = getImpl();

        return impl.m_ConnectionStore.startListenService(
                strBindURI, strBindOptions);
    }

    public IConnectionService getListenService(
            String strBindURI)
    {
        logger.trace("getListenService('" +  strBindURI + "')" );
        Impl impl = getImpl();

        return impl.m_ConnectionStore .getListenService(strBindURI);
    }

    public  void stopListenServices()
    {
        logger.trace("stopListenServices()");
        Impl impl = getImpl();

        impl.m_ConnectionStore.stopListenServices(true);
    }

    public IHeartbeatMonitor addHeartbeatMonitor(
            IObject theObject,
            IRemoteObject remoteObject,
            IHeartbeatMonitorCallback hmcb)
    {
        logger.trace("addHeartbeatMonitor");
        Impl impl = getImpl();

        // Each monitor is created and held by the heartbeat thread taken from the snapshot.
        return  impl.m_HeartbeatMonitorThread.addMonitor(theObject, remoteObject, hmcb);
    }

    /**
     * The protocol is looked up by name in the connection store. Only protocols the config allowed
     * were registered there. loadRecord below uses the same lookup to decode.
     */
    public ByteBuffer storeRecord(IRecord record, String strPacketProtocol)
    {
        logger.trace("storeRecord(..., '" + strPacketProtocol + "' )");
        Impl impl = getImpl();
        IPacketProtocol packetProtocol = impl.m_ConnectionStore.getPacketProtocol(strPacketProtocol);
        return packetProtocol.storeRecord(record);
    }

    public void loadRecord(IRecord record, ByteBuffer byteBuffer, String strPacketProtocol)
    {
        logger.trace("loadRecord(..., '" + strPacketProtocol + "' )");
        Impl impl = getImpl();
        IPacketProtocol packetProtocol = impl.m_ConnectionStore.getPacketProtocol(strPacketProtocol);
        packetProtocol.loadRecord(record, byteBuffer);
    }

    public IConfig getConfig()
    {
        logger.trace("getConfig");
        Impl impl = getImpl();
        return impl.m_Config;
    }


    /**
     * Reads the peer's object id from the packet and binds it to the connection of the remote
     * invocation running on this thread, taken from DirectDispatch's thread-local context. Called
     * outside such an invocation, it throws InternalException. An id of 0 gives null, matching
     * insertSkeletonObject, which writes 0 for null.
     */
    public IRemoteObject extractRemoteObject(IPacketExtractor pe, int  id)
    {
        logger.trace("extractRemoteObject");
        int remoteObjectId = pe.extractInt(id, null);

        IRemoteInvocationContext ric = DirectDispatch.g_tlsRemoteInvocationContext.get();
        if (ric == null)
        {
            throw new InternalException("no active connection context");
        }

        IConnection cnx = ric.getConnection();

        return createRemoteObject(cnx , remoteObjectId);
    }

    /**
     * Writes a local object id for the peer. Null becomes 0, and an object whose id is still 0 is
     * rejected, so on the wire 0 stands only for null.
     */
    public void insertSkeletonObject(IPacketInserter pi, int id, IObject theObject)
    {
        logger.trace("insertSkeletonObject");
        if (theObject == null)
        {
            pi.insertInt(id, 0);
        }
        else
        {
            int localObjectId = theObject.getLocalObjectId();

            if (localObjectId == 0)
                throw new InvalidUseException("(skeleton) object has not been activated prior to inserting into the packet");

            pi.insertInt(id, localObjectId);
        }
    }


    ISkeletonObject getHostedObject(int objectId)
    {
        logger.trace("getHostedObject");
        Impl impl = getImpl();
        return impl.m_ObjectRegistry.getHostedObject(objectId);
    }


    /**
     * The cast requires the connection to be this package's Connection class; any other
     * IConnection implementation fails with ClassCastException.
     */
    private IRemoteObject createRemoteObject(IConnection connection, int remoteObjectId)
    {
        if (connection == null || remoteObjectId == 0)
        {
            return null;
        }

        return new RemoteObject(remoteObjectId, (Connection) connection);
    }


    public void registerTransportProtocol(ITransportProtocol transportProtocol)
    {
        logger.trace("registerTransportProtocol");
        Impl impl = getImpl();
        impl.m_ConnectionStore.registerTransportProtocol(transportProtocol);
    }

    /**
     * Same as the two-argument form, with null options.
     */
    public IObjectRegister getRemoteObjectRegister(String strURI) throws  TimeOutException
    {
        return getRemoteObjectRegister(strURI, null);
    }

    public IObjectRegister getRemoteObjectRegister(String strURI, String strOptions) throws TimeOutException
    {
        logger.trace("getRemoteObjectRegister");
        Impl impl = getImpl();

        // Remote stores come from the RemoteObjectStoreManager. The local counterpart, returned by
        // getObjectRegistrar, is the root LocalObjectStore.
        return impl.m_RemoteObjectStoreManager.getRemoteObjectStore(strURI, strOptions);
    }

    public IObjectRegistrar getObjectRegistrar()
    {
        logger.trace("getObjectRegistrar");
        Impl impl = getImpl();
        return impl.m_LocalObjectStore;
    }

    public IChildProcessFactory getChildProcessFactory()
    {
        logger.trace("getChildProcessFactory");
        Impl impl = getImpl();

        return impl.m_ChildProcessFactory;
    }


    /**
     * Wraps the slave process in a BaseSlave with the environment map given to the constructor and
     * returns whatever BaseSlave.run returns.
     */
    public int run(ISlaveProcess slaveProcess)
    {
        logger.trace("run");
        if (slaveProcess == null)
        {
            throw new InvalidUseException("ICore::run: argument 'slaveProcess' should not be null");
        }
        Impl impl = getImpl();
        BaseSlave slave = new BaseSlave( this , slaveProcess, impl.m_Environment);

        return slave.run();
    }
}
