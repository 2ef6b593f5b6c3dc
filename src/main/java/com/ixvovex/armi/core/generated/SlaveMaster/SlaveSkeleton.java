/*
 * Server-side base for the slave interface: the package-private heartbeatInvoke, getVersionInvoke
 * and terminateNotify adapters read the in-argument scope from an extractor, call the
 * implementation, and write any result into the inserter's out-argument scope. Method descriptors
 * are resolved through SlaveIds by name or by numeric id. Subclasses must supply terminate and may
 * override the default heartbeat and getVersion. setLocalObjectId must run before deactivate or
 * getCore give useful results, since m_Core starts null.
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

public abstract class SlaveSkeleton implements ISkeletonObject, ISlave
{
	
    public MethodInfo getMethodInfo(String methodName)
    {
        return SlaveIds.getMethodInfo(methodName);
    }
    
    public MethodInfo getMethodInfo(int methodId)
    {
        // Indexes the array directly; an id outside SlaveIds.Methods gives null.
        return methodId < 0 || methodId >= SlaveIds.Methods.length ? null : SlaveIds.Methods[methodId];
    }
    

    /**
     * Opens and closes the empty in-argument scope, calls heartbeat, then writes an empty
     * out-argument scope, matching the empty scopes SlaveStub.heartbeat inserts and extracts.
     */
    void heartbeatInvoke(IPacketExtractor pe,IPacketInserter pi) throws UserException, TimeOutException
    {
        pe.enterScope(SlaveIds.Method.heartbeat.InArg.Names);
        pe.leaveScope();


        heartbeat();

        pi.enterScope(SlaveIds.Method.heartbeat.OutArg.Names);
        pi.leaveScope();
    }  
    void getVersionInvoke(IPacketExtractor pe,IPacketInserter pi) throws UserException, TimeOutException
    {
        pe.enterScope(SlaveIds.Method.getVersion.InArg.Names);
        pe.leaveScope();


        String returnValue = getVersion();

        // The result goes at index 0, the same index SlaveStub.getVersion reads with
        // extractString(0, null).
        pi.enterScope(SlaveIds.Method.getVersion.OutArg.Names);
        pi.insertString(0, returnValue);
        pi.leaveScope();
    }  
    /**
     * Takes no inserter, so no reply is written; SlaveStub.terminate sends this call with
     * execute_async and a null completion handler.
     */
    void terminateNotify(IPacketExtractor pe)
    {
        pe.enterScope(SlaveIds.Method.terminate.InArg.Names);
        pe.leaveScope();


        terminate();

    }  
    
    /**
     * Zero means no id has been assigned yet; hasValidObjectID tests exactly this.
     */
    private int m_ObjectID=0;
    private ICore m_Core=null;

    /**
     * Throws NullPointerException if setLocalObjectId has not supplied a core.
     */
    public void deactivate()
    {
        m_Core.deactivate(this);
    }

    public ICore getCore()
    {
        return m_Core;
    }

    public int getLocalObjectId()
    {
        return m_ObjectID;
    }
    /**
     * Default heartbeat does nothing; default getVersion returns a fixed string constant.
     */
    public void heartbeat() throws TimeOutException, UserException	{}public String getVersion() throws TimeOutException, UserException	{return "bf32435467829789d1752ca354bab6815f201f74";}

 
    
    public boolean refersToSameObject(IObject skeletonObject)
    {
        // Reference identity: only this very skeleton instance counts as the same object.
        return this==skeletonObject;
    }
    
    public boolean hasValidObjectID()
    {
        return m_ObjectID!=0;
    }
    
    /**
     * Binds the id and core together; passing 0 leaves hasValidObjectID false.
     */
    public void setLocalObjectId(int objId, ICore core)
    {
        m_ObjectID=objId;
        m_Core=core;
    }
    
}
