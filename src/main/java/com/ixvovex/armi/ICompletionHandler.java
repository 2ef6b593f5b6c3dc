package com.ixvovex.armi;

/**
 * The fundamental interface used to complete multi-threaded remote invocation.
 */
public interface ICompletionHandler {

	/**
	 * Complete the results of the remote invocation, contained
	 * in the returned packet read-only envelope.
	 * @param packetExtractor The packet extractor.
	 */
	void complete(IPacketExtractor packetExtractor);
	
	/**
	 * Will throw a TimeOutException with strErrorMessage as exception message.
	 * @throws TimeOutException
	 */
	void timeOutException(String strErrorMessage)
			throws TimeOutException;

	/**
	 * Will throw a RemoteNullPointerException with strErrorMessage as exception message.
	 * @throws RemoteNullPointerException
	 */
	void remoteNullPointerException(String strErrorMessage)
			throws RemoteNullPointerException;

	/**
	 * Will throw a RemoteException with strErrorMessage as exception message.
	 * @throws RemoteException
	 */
	void remoteException(String strErrorMessage)
			throws RemoteException;

	/**
	 * Will throw a UserException with nErrorCode and strErrorMessage as exception message.
	 * @throws UserException
	 */
	void userException(int nErrorCode, String strErrorMessage)
			throws UserException;
}
