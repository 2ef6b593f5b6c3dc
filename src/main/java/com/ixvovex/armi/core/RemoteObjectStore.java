/*
 * Resolves a name to a remote object through an object-store stub. The stub maps the name to an
 * object id, and the connection behind the stub's own remote object is used to build a
 * RemoteObject for that id. The connection is fetched and cached by the first lookup that gets
 * past the id query, and later lookups share it.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.IObjectRegister;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.core.generated.internals.ObjectStoreStub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stub for repositories to abstract their interface class.
 *
 */
class RemoteObjectStore implements IObjectRegister {
    private static Logger logger = LoggerFactory.getLogger(RemoteObjectStoreManager.class);

    private String               m_strURI;
    private ObjectStoreStub      m_ObjectStore;
    /**
     * Cached by the first lookup that reaches it, and stays null while the stub's connection is
     * not a Connection instance.
     */
    private Connection           m_Connection;

    RemoteObjectStore(String URI, ObjectStoreStub objectStore) {
        m_strURI = URI;
        m_ObjectStore = objectStore;
    }

    // IObjectRegister

	@Override
    public IRemoteObject lookupRemoteObject(String name) throws InvalidUseException, TimeOutException {
    	logger.trace("lookupRemoteObject['{}']('{}')",  m_ObjectStore.getRemoteObject().getConnection(), name);
        if ( name == null ) {
            throw new InvalidUseException("IObjectRegister.lookupRemoteObject: argument 'name' should not be null");
        }     
        // An id of 0 from the store makes the lookup return null.
        int objectId = 0;
        try {
            objectId = m_ObjectStore.getObjectId(name);
        } catch (UserException ex) {
            // A user-level error from the remote store is rethrown unchecked as InternalException.
            throw new InternalException(ex);
        }
        
        if(m_Connection == null) {
        	IRemoteObject remoteObject = m_ObjectStore.getRemoteObject();
        	IConnection cnx = remoteObject.getConnection();
        	try {
        		// If the connection is of another type, the cast throws and the exception is
        		// swallowed, so m_Connection stays null, this lookup returns null and the next
        		// lookup tries the cast again.
        		m_Connection = (Connection)cnx;
        	} catch (ClassCastException e) {
        	}        	
         }
        if ( objectId != 0 && m_Connection != null ) {
            return new RemoteObject(objectId, m_Connection);
        }
        return null;
    }
}
