/*
 * Keeps skeleton objects under integer IDs taken from a per-registry counter, with a second map
 * from names to those IDs. register gives an ID to an object that lacks one, stores it, and writes
 * the ID back into the object along with the engine. An object that already has an ID is only
 * checked against the stored entry. All changes and lookups are synchronized on the registry.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.ISkeletonObject;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * The ObjectRegistry contains the map with the ISkeletonObjects that are created
 * during the lifetime of the core. The objects are stored under unique integer
 * identifiers.
 */
public class ObjectRegistry {
    private static Logger logger = LoggerFactory.getLogger(ObjectRegistry.class);
    
	/**
	 * Last ID handed out; it starts at 0, so the first computed ID is 1.
	 */
	private int m_UniqueID;
	private HashMap<String, Integer> m_mapName2ID;
	private HashMap<Integer, ISkeletonObject> m_mapID2Skeleton;
	private Engine m_Core;
	
	ObjectRegistry(Engine theEngine) {
		m_Core = theEngine;
		m_mapID2Skeleton = new HashMap<Integer, ISkeletonObject>();
		m_mapName2ID = new HashMap<String, Integer>();
	}
	
	synchronized void terminate() {
		if(!m_mapID2Skeleton.isEmpty()) {
			logger.warn("while terminating the following {} HostedObjects(s) were active:", m_mapID2Skeleton.size());
			for(Integer i : m_mapID2Skeleton.keySet()) {
				logger.warn("still active: '{}'", i);
			}
			// Both maps are cleared only when skeletons remain; an empty ID map leaves name
			// entries as they are.
			m_mapID2Skeleton.clear();
			m_mapName2ID.clear();
		}
	}
	
	/**
	 * @param objectID
	 * @return the skeleton object registered under objectID, or null
	 */
	public synchronized ISkeletonObject getHostedObject(int objectID) {
		return m_mapID2Skeleton.get(objectID);
	}
	
	/**
	 * The argument is not used; IDs come only from the counter.
	 */
	private int computeID(ISkeletonObject skelObj) {
		return ++m_UniqueID;
	}
	
	synchronized void register(ISkeletonObject skelObj, String strName) {
	    register(skelObj);
	    logger.debug("register '"+strName+"' <-> "+skelObj.getLocalObjectId());
        // Runs after register, so the ID exists; a repeated name overwrites its earlier entry.
        m_mapName2ID.put(strName, skelObj.getLocalObjectId());
	}
	
	synchronized void register(ISkeletonObject skelObj) {
		if(!skelObj.hasValidObjectID()) {
			int newObjID = computeID(skelObj);
			register(newObjID, skelObj);
		} else {
			ISkeletonObject found = getHostedObject(skelObj.getLocalObjectId());
			// Throws when the ID is held by another object or by none, since equals(null) is
			// false.
			if(!skelObj.equals(found)) {
				throw new RuntimeException("id of skeleton object does not correspond with registered object");
			}
		}
	}
	
	synchronized void register(int objectID, ISkeletonObject skelObj) {
	    logger.debug("register "+objectID);
		m_mapID2Skeleton.put(objectID, skelObj);
		// Set after the put, so the object carries the ID it is stored under.
		skelObj.setLocalObjectId(objectID, m_Core);
	}
	
	synchronized void unregister(ISkeletonObject skelObj) {
	    logger.trace(String.format("unregister 0x%08x", skelObj.getLocalObjectId()));
		m_mapID2Skeleton.remove(skelObj.getLocalObjectId());
	}
	
	synchronized int getNamedObjectId(String objectName) {
	    logger.debug("getNamedObjectId '"+objectName+"'");
	    if(m_mapName2ID.containsKey(objectName)) {
	       return m_mapName2ID.get(objectName);
	    }
	    // Counter IDs start at 1, so 0 is reserved here for an unknown name.
	    return 0; // unknown name
	}
}
