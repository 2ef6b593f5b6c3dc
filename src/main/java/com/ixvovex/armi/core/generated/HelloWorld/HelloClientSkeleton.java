/*
 * Base class for the local implementation of HelloClient. Incoming calls reach it through the
 * MethodInfo entries of HelloClientIds, whose helpers read the arguments from the request, call
 * the overridable method and write its result into the reply. It also holds the object id and core
 * set by setLocalObjectId, on which deactivate, getCore and hasValidObjectID depend.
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

public abstract class HelloClientSkeleton implements ISkeletonObject, IHelloClient
{
    /**
     * Delegates to the shared name map, so unknown names give null.
     */
    @Override public MethodInfo getMethodInfo(String methodName)
    {
        return HelloClientIds.getMethodInfo(methodName);
    }
    @Override public MethodInfo getMethodInfo(int methodId)
    {
        // An id outside 0..2 gives null.
        return methodId < 0 || methodId >= HelloClientIds.Methods.length ? null : HelloClientIds.Methods[methodId];
    }

    /**
     * Arguments are read in full before heartbeat runs, and the reply scope is written only after
     * it returns.
     */
    void heartbeatInvoke(IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
    {
        pe.enterScope(HelloClientIds.Method.heartbeat.InArg.Names);
        pe.leaveScope();

        heartbeat();

        pi.enterScope(HelloClientIds.Method.heartbeat.OutArg.Names);
        pi.leaveScope();
    }
    void getVersionInvoke(IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
    {
        pe.enterScope(HelloClientIds.Method.getVersion.InArg.Names);
        pe.leaveScope();

        String returnValue = getVersion();

        pi.enterScope(HelloClientIds.Method.getVersion.OutArg.Names);
        // The string goes into slot 0 of the getVersion out-scope, the slot from which the stub
        // reads its result.
        pi.insertString(HelloClientIds.Method.getVersion.OutArg.ID.returnValue,returnValue);
        pi.leaveScope();
    }
    void helloNotify(IPacketExtractor pe )
    {
        String name = new String( );
        pe.enterScope(HelloClientIds.Method.hello.InArg.Names);
        name = pe.extractString(HelloClientIds.Method.hello.InArg.ID.name,null);
        pe.leaveScope();

        // hello is one-way, so nothing is written back after it runs.
        hello(name);
    }

    /**
     * Zero means no id has been assigned yet; hasValidObjectID relies on this.
     */
    private int m_ObjectID = 0;
    private ICore m_Core = null;

    @Override public void deactivate()
    {
        // setLocalObjectId must have run first, because m_Core starts as null.
        m_Core.deactivate(this);
    }

    @Override public ICore getCore()
    {
        return m_Core;
    }

    @Override public int getLocalObjectId()
    {
        return m_ObjectID;
    }

    @Override public void heartbeat() throws TimeOutException, UserException
    {
        // placed here to avoid pure virtual. Child :should: implement this method.
    }

    @Override public String getVersion() throws TimeOutException, UserException
    {
        // placed here to avoid pure virtual. Child :should: implement this method.
        return "c74c0707d9e3d61737ddc001f1266a0cfc6a544c";
    }

    @Override public boolean refersToSameObject(IObject other)
    {
        // Identity comparison: two skeletons refer to the same object only if they are one
        // instance.
        return this == other;
    }
    @Override public boolean hasValidObjectID()
    {
        return m_ObjectID != 0;
    }
    // take care that only ever gets called once on a non-initalized skeleton.
    @Override public void setLocalObjectId(int objId, ICore core)
    {
        m_ObjectID = objId;
        m_Core = core;
    }

}
