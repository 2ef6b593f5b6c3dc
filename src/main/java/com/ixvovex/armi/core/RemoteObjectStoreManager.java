/*
 * Opens the object store of a remote end. The given URI gets the local store's id appended as a
 * query, the core turns that URI into a remote object, and the IObjectStore factory wraps it in a
 * typed stub that becomes a RemoteObjectStore. The manager keeps only the core reference, and
 * terminate only logs.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.VersionMismatchException;
import com.ixvovex.armi.core.generated.internals.IObjectStore;
import com.ixvovex.armi.core.generated.internals.ObjectStoreStub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteObjectStoreManager {
    private static Logger logger = LoggerFactory.getLogger(RemoteObjectStoreManager.class);

    private ICore m_Core;
    
    RemoteObjectStoreManager(ICore core) {
        m_Core = core;
    }

    RemoteObjectStore getRemoteObjectStore(String strURI, String strConnectOptions) throws TimeOutException {
    	logger.trace("lookupObject('" + strURI + "','" + strConnectOptions + "'");
    	// The result is strURI followed by "?" and LocalObjectStore._ID_, which addresses the
    	// object store at that end.
    	String newURI = strURI + "?" + LocalObjectStore._ID_;
        IRemoteObject robj = m_Core.uri2object(newURI, strConnectOptions);
        IObjectStore objStore;
        try {
            objStore = IObjectStore.Factory.getInstance().create(robj);
        } catch ( VersionMismatchException vme) {
        	logger.error("Version mismatch while querying object store at '" + strURI + "'", vme);
        	// A version mismatch is logged and rethrown unchecked, so TimeOutException is the only
        	// checked failure callers see.
        	throw new RuntimeException("Version mismatch while querying object store at '" + strURI + "'", vme);
        }
        // A null from the factory is taken to mean the remote end has no object store.
        if ( objStore == null ) {
            throw new RuntimeException("Remote end '" + strURI + "' does not have an object store");
        }
        // The cast requires the factory to return ObjectStoreStub instances; any other
        // IObjectStore implementation raises ClassCastException here.
        ObjectStoreStub objStoreStub = (ObjectStoreStub)objStore;
        return new RemoteObjectStore(strURI, objStoreStub);
    }
    
    void terminate(){
       	logger.trace("terminate");
    }

}
