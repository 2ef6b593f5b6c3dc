/*
 * Keeps a name-to-object registry for local objects, guarded by a fair lock so registration,
 * removal and lookup from different threads never touch the map at once. getObjectId builds on
 * lookupObject, returning the object's local id or 0 when the name is unknown; a failed lookup is
 * also logged as a warning.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IObjectRegistrar;
import com.ixvovex.armi.core.generated.internals.ObjectStoreSkeleton;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalObjectStore extends ObjectStoreSkeleton implements IObjectRegistrar {
    private static Logger logger = LoggerFactory.getLogger(LocalObjectStore.class);
    public static final int _ID_ = -1;
    private final Lock m_Lock = new ReentrantLock(true);

    private HashMap<String, IObject> m_mapName2Object;

    LocalObjectStore() {
        m_mapName2Object = new HashMap<String, IObject> ();
    }

    public int getObjectId(String objectName) {
        logger.trace("getObjectId");
        IObject obj = lookupObject(objectName);
        // An unregistered name yields 0 rather than an exception; lookupObject has already logged
        // the miss.
        if(null==obj) return 0;
        return obj.getLocalObjectId();
    }

    public IObject lookupObject(String strName) {
        logger.trace("lookupObject");
        IObject obj = null;
        m_Lock.lock();
        try {
            obj = m_mapName2Object.get(strName);
            if(obj==null) logger.warn("request for named object '" + strName + "' faield");
        } finally {
            m_Lock.unlock();
        }
        return obj;
    }


    public void registerObject(String strName, IObject service) {
        logger.trace("registerObject");
        m_Lock.lock();
        try {
            // put replaces any object already registered under the same name.
            m_mapName2Object.put(strName, service);
        } finally {
            m_Lock.unlock();
        }
    }

    public void unregisterObject(String strName) {
        logger.trace("unregisterObject");
        m_Lock.lock();
        try {
            // Removing an unknown name is a silent no-op.
            m_mapName2Object.remove(strName);
        } finally {
            m_Lock.unlock();
        }
    }

}
