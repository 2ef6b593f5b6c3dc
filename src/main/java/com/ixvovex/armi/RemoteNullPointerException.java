/*
 * RemoteException subtype raised by BaseCompletionHandler.remoteNullPointerException; handlers
 * that catch RemoteException also catch it.
 */
package com.ixvovex.armi;

public class RemoteNullPointerException extends RemoteException {

	public RemoteNullPointerException() {
	}

	public RemoteNullPointerException(String message) {
		super(message);
	}

	public RemoteNullPointerException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteNullPointerException(Throwable cause) {
		super(cause);
	}

}
