package com.ixvovex.armi;

/**
 * Represents a launched child process.
 */
public interface IChildProcess {

	/**
	 * @return A reference to the remote process object register
	 */
	IObjectRegister getObjectRegister() throws TimeOutException;

	/**
	 * Properly terminates background communications.
	 * @throws TimeOutException
	 */
	void close() throws TimeOutException;
	
}
