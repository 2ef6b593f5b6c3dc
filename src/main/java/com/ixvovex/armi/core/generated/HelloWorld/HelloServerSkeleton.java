/*
 * Server-side base for IHelloServer: a subclass supplies hello and yell, and requests reach the
 * package-private handlers below through MethodInfo entries looked up by name or id. Each handler
 * reads arguments from a packet extractor between enterScope and leaveScope, calls the matching
 * interface method, then writes any results to a packet inserter the same way. setLocalObjectId
 * must run first, because it supplies the core that deactivate uses and the id that
 * hasValidObjectID checks.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * This class can be derived to implement the IHelloServer interface.
 * It acts as the skeleton, delivered by the server or interface writer.
 * This skeleton is responsible for processing incoming requests and calling
 * the proper methods
 */
public abstract class HelloServerSkeleton implements ISkeletonObject, IHelloServer {
/**
 * Name lookup goes to HelloServerIds, so the name and id lookups share one set of method entries.
 */
@Override
    public MethodInfo getMethodInfo(String methodName) {
        return HelloServerIds.getMethodInfo(methodName);
    }

    /**
     * Method ids index the Methods array directly; an id outside its bounds gives null.
     */
    @Override
    public MethodInfo getMethodInfo(int methodId) {
        return methodId < 0 || methodId >= HelloServerIds.Methods.length ? null : HelloServerIds.Methods[methodId];
    }

    /**
     * The empty in and out scopes are still entered and left, so the packet layout matches what
     * the stub's heartbeat writes and reads.
     */
    void heartbeatInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        pe.enterScope(HelloServerIds.Method.heartbeat.InArg.Names);
        pe.leaveScope();

        heartbeat();

        pi.enterScope(HelloServerIds.Method.heartbeat.OutArg.Names);
        pi.leaveScope();
    }

    /**
     * Writes one string at the returnValue id, the same id the stub's getVersion completion
     * handler reads.
     */
    void getVersionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        pe.enterScope(HelloServerIds.Method.getVersion.InArg.Names);
        pe.leaveScope();

        String returnValue = getVersion();

        pi.enterScope(HelloServerIds.Method.getVersion.OutArg.Names);
        pi.insertString(HelloServerIds.Method.getVersion.OutArg.ID.returnValue, returnValue);
        pi.leaveScope();
    }

    /**
     * Reads name at its InArg id, calls the subclass's hello, and writes the answer as
     * returnValue.
     */
    void helloInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        String name = new String();

        pe.enterScope(HelloServerIds.Method.hello.InArg.Names);
        name = pe.extractString(HelloServerIds.Method.hello.InArg.ID.name, null);
        pe.leaveScope();

        String returnValue = hello(name);

        pi.enterScope(HelloServerIds.Method.hello.OutArg.Names);
        pi.insertString(HelloServerIds.Method.hello.OutArg.ID.returnValue, returnValue);
        pi.leaveScope();
    }

    /**
     * One-way handler: it gets no inserter, so nothing goes back. The client argument is decoded
     * with the IHelloClient factory, whose createInstance wraps a remote reference in a
     * HelloClientStub.
     */
    void yellNotify(IPacketExtractor pe) {
        String name = new String();
        IHelloClient client = null;

        pe.enterScope(HelloServerIds.Method.yell.InArg.Names);
        name = pe.extractString(HelloServerIds.Method.yell.InArg.ID.name, null);
        client = (IHelloClient)pe.extractObject(HelloServerIds.Method.yell.InArg.ID.client, null, IHelloClient.Factory.getInstance());
        pe.leaveScope();

        yell(name, client);
    }

    /**
     * Zero means not registered, so an id of 0 passed to setLocalObjectId leaves hasValidObjectID
     * false.
     */
    private int m_ObjectID = 0;
    /**
     * Stays null until setLocalObjectId runs, and deactivate dereferences it.
     */
    private ICore m_Core = null;

    public HelloServerSkeleton() {
    }

    @Override
    public void deactivate() {
        m_Core.deactivate(this);
    }

    @Override
    public ICore getCore() {
        return m_Core;
    }

    @Override
    public int getLocalObjectId() {
        return m_ObjectID;
    }

    @Override
    public void heartbeat() throws TimeOutException, UserException {
    }

    /**
     * Matches IHelloServer.Factory.generatedVersion, so Factory.create accepts stubs to this
     * server; overriding it makes create throw VersionMismatchException.
     */
    @Override
    public String getVersion() throws TimeOutException, UserException {
        return "b9981c811ffabd6530bff1031f0ff6e955aa120e";
    }

    /**
     * Identity test: a skeleton is the same object only as itself, while stubs compare their
     * remote references.
     */
    @Override
    public boolean refersToSameObject(IObject skeletonObject) {
        return this == skeletonObject;
    }
    @Override
    public boolean hasValidObjectID() {
        return m_ObjectID !=0;
    }
    @Override
    public void setLocalObjectId(int objId, ICore core) {
        m_ObjectID=objId;
        m_Core = core;
    }
}
