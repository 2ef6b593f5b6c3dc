package com.ixvovex.armi;

/**
 * An IRemoteObjectProvider is used to retrieve a remote object from another process.
 *
 */
public interface IRemoteObjectProvider {

	/**
	 * DefaultRemoteObjectProvider throws InvalidUseException for an unknown name instead of
	 * returning null.
	 */
	IRemoteObject retrieve(String entry)
			throws InvalidUseException, TimeOutException;

}
