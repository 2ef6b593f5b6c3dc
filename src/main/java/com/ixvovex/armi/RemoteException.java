/*
 * Unchecked exception for a failed remote call; it can be built empty, with a message, with a
 * cause, or with both.
 */
package com.ixvovex.armi;

/**
 * The remote side failed while executing a call.
 */
public class RemoteException extends RuntimeException {

	public RemoteException() {
	}

	public RemoteException(String message) {
		super(message);
	}

	public RemoteException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteException(Throwable cause) {
		super(cause);
	}

}
