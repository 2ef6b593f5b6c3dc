package com.ixvovex.armi.core;

import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.core.generated.internals.DispatchInfoError;
import com.ixvovex.armi.core.generated.internals.DispatchInfoInvoke;
import com.ixvovex.armi.core.generated.internals.DispatchInfoInvokeS;
import com.ixvovex.armi.core.generated.internals.DispatchInfoNotify;
import com.ixvovex.armi.core.generated.internals.DispatchInfoNotifyS;
import com.ixvovex.armi.core.generated.internals.DispatchInfoResult;

import java.util.HashMap;

/**
 * Writes the dispatch info as record 0 in the DispatchIds.Field.Names scope of each outgoing
 * packet. Also keeps the completion handlers waiting for a reply, keyed by the ID sent in the
 * request.
 */
class PacketFactory implements IDispatchContext {
    private ICore m_Core;
    private Connection m_Connection;
    private IPacketProtocol m_PacketProtocol;
    private HashMap<Integer, IInternalCompletionHandler> m_mapId2CompletionHandler;
    private int m_nLastCompletionHandlerId;
    
    PacketFactory(ICore core, Connection connection, IPacketProtocol packetProtocol) {
        m_Core = core;
        m_Connection = connection;
        m_PacketProtocol = packetProtocol;
        m_mapId2CompletionHandler = new HashMap<Integer, IInternalCompletionHandler>();
        // Handler IDs start at 1, so 0 is never issued.
        m_nLastCompletionHandlerId = 1;
    }
  
    ICore getCore() {
        return m_Core;
    }
    
    /** Create an outgoing packet that contains objectId, method and completion handler
     *  information.
     * 
     * @param localObjectId
     * @param methodInfo
     * @param completionHandler
     * @return
     */
    IPacket createRequestPacket(int localObjectId, MethodInfo methodInfo, IInternalCompletionHandler completionHandler) {
        IPacket packet = m_PacketProtocol.createOutPacket(m_Core);
        IPacketInserter packetInserter = packet.getPacketInserter();
        // With a handler the request expects a reply. The handler is stored first so its ID can go
        // into the dispatch record.
        if(completionHandler!=null) {
            int completionHandlerId = storeNewCompletionHandler(completionHandler);
            
            // Use the utility packet as a struct containing the dispatch info.
            // Write it as a (temp) record.
            DispatchInfoHack di = new DispatchInfoHack();
            // The packet decides whether the method is identified by numeric ID or by name. Types
            // typeInvoke and typeInvokeS must stay in line with the cases PacketHandler queues.
            if(packet.preferMethodId()) {
                di.type = DispatchInfoType.typeInvoke;
                di.invoke = new DispatchInfoInvoke();
                di.invoke.objectId = localObjectId;
                di.invoke.completionHandlerId = completionHandlerId;
                di.invoke.methodId = methodInfo.getId();
            }
            else {
                di.type = DispatchInfoType.typeInvokeS;
                di.invokeS = new DispatchInfoInvokeS();
                di.invokeS.objectId = localObjectId;
                di.invokeS.completionHandlerId = completionHandlerId;
                di.invokeS.methodName = methodInfo.getName();
            }
            // PacketHandler extracts record 0 from this same scope, so scope and index must change
            // together on both sides.
            packetInserter.enterScope(DispatchIds.Field.Names);
            packetInserter.insertRecord(DispatchIds.Field.ID.Dispatch, di);
            packetInserter.leaveScope();
        }
        else {
            // Without a handler no reply is expected, so no handler ID is stored or sent.
            DispatchInfoHack di = new DispatchInfoHack();
            // no completion notification required
            if(packet.preferMethodId()) {
                di.type = DispatchInfoType.typeNotify;
                di.notify = new DispatchInfoNotify();
                di.notify.objectId = localObjectId;
                di.notify.methodId = methodInfo.getId();
            }
            else {
                di.type = DispatchInfoType.typeNotifyS;
                di.notifyS = new DispatchInfoNotifyS();
                di.notifyS.objectId = localObjectId;
                di.notifyS.methodName = methodInfo.getName();
            }
            packetInserter.enterScope(DispatchIds.Field.Names);
            packetInserter.insertRecord(DispatchIds.Field.ID.Dispatch, di);
            packetInserter.leaveScope();
        }
        return packet;
    }
	
    /**
     * Create an outgoing packet that will return the result to a completion handler specified by
     * an id.
     *
     * @param responseId
     * @return
     */
	@Override
	public IPacket createResponsePacket(int responseId) {
		IPacket packet = m_PacketProtocol.createOutPacket(m_Core);
		IPacketInserter packetInserter = packet.getPacketInserter();
        DispatchInfoHack di = new DispatchInfoHack();
        // PacketHandler dispatches typeResult directly instead of queuing it. responseId must be
        // the handler ID the requester stored.
        di.type = DispatchInfoType.typeResult;
        di.result = new DispatchInfoResult();
        di.result.completionHandlerId = responseId;
        packetInserter.enterScope(DispatchIds.Field.Names);
        packetInserter.insertRecord(DispatchIds.Field.ID.Dispatch, di);
        packetInserter.leaveScope();
		return packet;
	}

	/**
	 * Use this method for returning an error to a completion handler
	 *
	 * @param responseId
	 * @param nErrorCode
	 * @param strMessage
	 */
	@Override
	public void sendErrorPacket(int responseId, int nErrorCode, String strMessage) {
		// Unlike createResponsePacket, this enqueues the packet itself. typeError is also dispatched
		// directly by PacketHandler.
		IPacket packet = m_PacketProtocol.createOutPacket(m_Core);
		IPacketInserter packetInserter = packet.getPacketInserter();
        DispatchInfoHack di = new DispatchInfoHack();
        di.type = DispatchInfoType.typeError;
        di.error = new DispatchInfoError();
        di.error.completionHandlerId = responseId;
        di.error.errorCode = nErrorCode;
        di.error.errorMsg = strMessage;
        packetInserter.enterScope(DispatchIds.Field.Names);
        packetInserter.insertRecord(DispatchIds.Field.ID.Dispatch, di);
        packetInserter.leaveScope();
		enqueue(packet);
	}
	
	@Override
    public void enqueue(IPacket packet) {
        m_Connection.enqueue(packet);
    }
	
	@Override
    public IConnection getConnection() {
		return m_Connection;
	}
	
	/**
	 * Synchronized so concurrent callers get distinct IDs. The post-increment wraps to negative
	 * values after Integer.MAX_VALUE.
	 */
	synchronized int storeNewCompletionHandler(IInternalCompletionHandler completionHandler) {
	    int completionHandlerId = m_nLastCompletionHandlerId++;
	    m_mapId2CompletionHandler.put(completionHandlerId, completionHandler);
	    return completionHandlerId;
	}
	
	/**
	 * The handler is removed, so an ID can be retrieved once. A second call or an unknown ID
	 * returns null.
	 */
	@Override
	public synchronized IInternalCompletionHandler retrieveCompletionHandler(int completionHandlerId) {
	    IInternalCompletionHandler ch = m_mapId2CompletionHandler.get(completionHandlerId);
	    m_mapId2CompletionHandler.remove(completionHandlerId);
	    return ch;
	}
	
	/**
	 * Pending handlers are told they are abandoned, then dropped.
	 */
	public synchronized void clearCompletionHandlers() {
        for(IInternalCompletionHandler ch : m_mapId2CompletionHandler.values()) ch.abandoned();
        m_mapId2CompletionHandler.clear();
	}
}
