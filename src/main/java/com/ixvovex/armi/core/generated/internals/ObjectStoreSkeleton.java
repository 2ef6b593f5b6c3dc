/*
 * Serves the ObjectStore methods on the receiving side of a remote call. Each Invoke method reads
 * arguments from the extractor inside the method's InArg scope, calls the matching interface
 * method, then writes any result into the inserter inside the OutArg scope. The methods here give
 * heartbeat and getVersion defaults, and getObjectId is left to the subclass. The object id and
 * core are held as shared state, set together by setLocalObjectId, and an id of 0 means none has
 * been assigned yet.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public abstract class ObjectStoreSkeleton implements ISkeletonObject, IObjectStore {
	@Override
	public MethodInfo getMethodInfo(String methodName) {
		return ObjectStoreIds.getMethodInfo(methodName);
	}

	@Override
	public MethodInfo getMethodInfo(int methodId) {
		// methodId indexes the Methods array directly; an id outside its range gives null.
		return methodId < 0 || methodId >= ObjectStoreIds.Methods.length ? null : ObjectStoreIds.Methods[methodId];
	}

	/**
	 * The call has no arguments or results, but the InArg and OutArg scopes are still entered and
	 * left around it.
	 */
	void heartbeatInvoke(IPacketExtractor pe,IPacketInserter pi) throws UserException, TimeOutException{
		pe.enterScope(ObjectStoreIds.Method.heartbeat.InArg.Names);
		pe.leaveScope();
		heartbeat(); 
		pi.enterScope(ObjectStoreIds.Method.heartbeat.OutArg.Names);
		pi.leaveScope();
	}
	void getVersionInvoke(IPacketExtractor pe,IPacketInserter pi) throws UserException, TimeOutException{
		pe.enterScope(ObjectStoreIds.Method.getVersion.InArg.Names);
		pe.leaveScope();
		String returnValue = getVersion(); 
		pi.enterScope(ObjectStoreIds.Method.getVersion.OutArg.Names);
		pi.insertString(0,returnValue);
		pi.leaveScope();
	}
	void getObjectIdInvoke(IPacketExtractor pe,IPacketInserter pi) throws UserException, TimeOutException{
		String objectName = new String();
		pe.enterScope(ObjectStoreIds.Method.getObjectId.InArg.Names);
		// The single argument is read at index 0 of the InArg scope, and the result below is
		// written at index 0 of the OutArg scope.
		objectName = pe.extractString(0,null);
		pe.leaveScope();
		int returnValue = getObjectId(objectName); 
		pi.enterScope(ObjectStoreIds.Method.getObjectId.OutArg.Names);
		pi.insertInt(0,returnValue);
		pi.leaveScope();
	}
	
	/**
	 * Stays 0 until setLocalObjectId runs, which is what hasValidObjectID tests.
	 */
	private int 	m_ObjectID;
	private ICore	m_Core;
	
	public ObjectStoreSkeleton(){
		m_ObjectID = 0;
		m_Core = null;
	}

	@Override
	public void deactivate() {
		// m_Core is null until setLocalObjectId has been called, so this call needs that to have
		// happened first.
		m_Core.deactivate(this);
	}

	@Override
	public ICore getCore() {
		return m_Core;
	}
	
	@Override
	public int getLocalObjectId(){
		return m_ObjectID;
	}

	
	/** method heartbeat. */
	@Override
	public void heartbeat() throws TimeOutException, UserException {
		
	}
					
	/** method getVersion. */
	@Override
	public String getVersion() throws TimeOutException, UserException{
		return "8d77413993898bdbeb43d1e0dd872278438a1ee9";
	}


	@Override
	public boolean refersToSameObject(IObject skeletonObject){
		// Compares by reference, so only this very instance counts as the same object.
		return this == skeletonObject;
	}

	@Override
	public boolean hasValidObjectID(){
		return m_ObjectID != 0;
	}

	@Override
	public void setLocalObjectId(int objId,ICore core){
		m_ObjectID = objId;
		m_Core = core;
	}


	

	
}
