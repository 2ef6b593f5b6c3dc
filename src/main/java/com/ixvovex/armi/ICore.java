package com.ixvovex.armi;

import com.ixvovex.net4j.ITransportProtocol;

import java.nio.ByteBuffer;

/**
 * Operations of one ARMI core: connections, listen services, object activation, heartbeats and
 * record encoding.
 */
public interface ICore {
   // shuts down all connections, services, etc
   void shutdown();
   // shuts down gently after all messages are sent first
   void flushAndShutdown();
   // remote this->recipient, throws TimeOutException
   IRemoteObject uri2object(String uri) throws TimeOutException;
   // remote objectName->recipient, throws TimeOutException
   IRemoteObject uri2object(String uri, String objectName) throws TimeOutException;
   // assign a local ID so it can be addressed
   void activate(ISkeletonObject object);
   // remove from ID lookup map, thereby removing the strong ref
   void deactivate(ISkeletonObject obj);
   // start accepting connections on this->ID
   IConnectionService startListenService(String addr);
   // start accepting connections on ID=name. Can also override destination TCP port, e.g.
   // startListenService("tcpip://localhost:90001"), startListenService("tcpip://*:90099")
   IConnectionService startListenService(String name, String destLocator);
   // get service by ID=name. Name can also be full URI for convenience
   IConnectionService getListenService(String name);
   // stops accepting socket connections and closes all connections on this service.
   void stopListenServices();
   // returns proxy ID=@objectName->recipient, throws TimeOutException
   IObjectRegister getRemoteObjectRegister(String uri) throws TimeOutException;
   // returns proxy ID=@objectName->recipient, throws TimeOutException
   IObjectRegister getRemoteObjectRegister(String uri, String objectName) throws TimeOutException;
   IObjectRegistrar getObjectRegistrar();
   IHeartbeatMonitor addHeartbeatMonitor(IObject sender, IRemoteObject target, IHeartbeatMonitorCallback notifyee);
   /**
    * protocol names the encoding. loadRecord must be given the same name to read the bytes back.
    * For the binary PacketProtocol the stored bytes omit the 8-byte packet header.
    */
   ByteBuffer storeRecord(IRecord record, String protocol);
   void loadRecord(IRecord record, ByteBuffer bfr, String protocol);
   IConfig getConfig();
   IChildProcessFactory getChildProcessFactory();
   // run the slave process until it terminates
   int run(ISlaveProcess process);
   // look for a ISkeletonObject first, and get its remote object
   // extract an object value of any kind, and return the remote object
   IRemoteObject extractRemoteObject(IPacketExtractor extractor, int id);
   // generate an object id value of any kind, and return the remote object
   void insertSkeletonObject(IPacketInserter inserter, int id, IObject object);
   /**
    * Adds a transport, in the sense of ITransportProtocol, to those this core offers.
    */
   void registerTransportProtocol(ITransportProtocol transportProtocol);
} //end interface ICore
