/*
 * Lookup of objects by name in a remote register; DefaultRemoteObjectProvider treats a null result
 * as not found.
 */
package com.ixvovex.armi;

public interface IObjectRegister {

	IRemoteObject lookupRemoteObject(final String strObject)
			throws InvalidUseException, TimeOutException;

}
