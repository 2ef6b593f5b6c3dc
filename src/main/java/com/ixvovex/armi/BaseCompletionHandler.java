/*
 * Default completion handler whose four error callbacks each rethrow the matching exception with
 * the given message, so subclasses need only implement complete and may override any error hook.
 */
package com.ixvovex.armi;

public abstract class BaseCompletionHandler implements ICompletionHandler {

	@Override
	public void timeOutException(String strErrorMessage) throws TimeOutException {
		throw new TimeOutException(strErrorMessage);
	}

	@Override
	public void remoteNullPointerException(String strErrorMessage) throws RemoteNullPointerException {
		throw new RemoteNullPointerException(strErrorMessage);
	}

	@Override
	public void remoteException(String strErrorMessage) throws RemoteException {
		throw new RemoteException(strErrorMessage);
	}

	@Override
	public void userException(int nErrorCode, String strErrorMessage) throws UserException {
		throw new UserException(nErrorCode, strErrorMessage);
	}

}
