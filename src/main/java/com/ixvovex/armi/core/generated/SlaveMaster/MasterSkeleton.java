/*
 * Server-side base for the master interface: a subclass supplies registerSlave and
 * unregisterSlave. MasterIds entries cast the skeleton to this type and call its Invoke handlers.
 * Each handler reads arguments inside the method's InArg scope, calls the subclass method, then
 * enters and leaves the OutArg scope to form the reply. setLocalObjectId must run before
 * deactivate, which needs the stored core.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * This class can be derived to implement the IMaster interface.
 * It acts as the skeleton, delivered by the server or interface writer.
 * This skeleton is responsible for processing incoming requests and calling
 * the proper methods
 */
public abstract class MasterSkeleton implements ISkeletonObject, IMaster {
/**
 * Delegates to the lazily built name map in MasterIds.
 */
@Override
    public MethodInfo getMethodInfo(String methodName) {
        return MasterIds.getMethodInfo(methodName);
    }

    @Override
    public MethodInfo getMethodInfo(int methodId) {
        // Relies on MasterIds.Methods being ordered by id; an out-of-range id gives null.
        return methodId < 0 || methodId >= MasterIds.Methods.length ? null : MasterIds.Methods[methodId];
    }

    /**
     * Even with no arguments or results, both scopes are entered and left so the packet layout
     * matches the caller's.
     */
    void heartbeatInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        pe.enterScope(MasterIds.Method.heartbeat.InArg.Names);
        pe.leaveScope();

        heartbeat();

        pi.enterScope(MasterIds.Method.heartbeat.OutArg.Names);
        pi.leaveScope();
    }

    /**
     * The version string goes out at OutArg id returnValue, which is 0.
     */
    void getVersionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        pe.enterScope(MasterIds.Method.getVersion.InArg.Names);
        pe.leaveScope();

        String returnValue = getVersion();

        pi.enterScope(MasterIds.Method.getVersion.OutArg.Names);
        pi.insertString(MasterIds.Method.getVersion.OutArg.ID.returnValue, returnValue);
        pi.leaveScope();
    }

    /**
     * slave is decoded with ISlave.Factory, whose createInstance wraps the reference in a
     * SlaveStub. slaveId is read second, following the ID order in MasterIds.
     */
    void registerSlaveInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        ISlave slave = null;
        String slaveId = new String();

        pe.enterScope(MasterIds.Method.registerSlave.InArg.Names);
        slave = (ISlave)pe.extractObject(MasterIds.Method.registerSlave.InArg.ID.slave, null, ISlave.Factory.getInstance());
        slaveId = pe.extractString(MasterIds.Method.registerSlave.InArg.ID.slaveId, null);
        pe.leaveScope();

        registerSlave(slave, slaveId);

        pi.enterScope(MasterIds.Method.registerSlave.OutArg.Names);
        pi.leaveScope();
    }

    /**
     * Reads only slaveId at id 0, and sends an empty reply once unregisterSlave returns.
     */
    void unregisterSlaveInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        String slaveId = new String();

        pe.enterScope(MasterIds.Method.unregisterSlave.InArg.Names);
        slaveId = pe.extractString(MasterIds.Method.unregisterSlave.InArg.ID.slaveId, null);
        pe.leaveScope();

        unregisterSlave(slaveId);

        pi.enterScope(MasterIds.Method.unregisterSlave.OutArg.Names);
        pi.leaveScope();
    }


    /**
     * Zero marks an unregistered skeleton for hasValidObjectID.
     */
    private int m_ObjectID = 0;
    /**
     * Null until setLocalObjectId, and deactivate dereferences it.
     */
    private ICore m_Core = null;

    public MasterSkeleton() {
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
     * Fixed string that every subclass inherits unless it overrides getVersion.
     */
    @Override
    public String getVersion() throws TimeOutException, UserException {
        return "029dc229f73131ecc851176cd2aa0d1334454e23";
    }

    /**
     * Compares identity only, so a stub pointing at this skeleton is not the same object here.
     */
    @Override
    public boolean refersToSameObject(IObject skeletonObject) {
        return this == skeletonObject;
    }
    @Override
    public boolean hasValidObjectID() {
        return m_ObjectID !=0;
    }
    /**
     * Sets the id and core together; getLocalObjectId, getCore, hasValidObjectID and deactivate
     * read them.
     */
    @Override
    public void setLocalObjectId(int objId, ICore core) {
        m_ObjectID=objId;
        m_Core = core;
    }
}
