package com.ixvovex.armi;

/**
 * Interface to access to the object register.
 */
public interface IObjectRegistrar {

	IObject lookupObject(String strObject);

	/**
	 * Binds a name to a local object so that remote lookups can find it.
	 */
	void registerObject(String strObject, IObject so);

	void unregisterObject(String strObject);

}
