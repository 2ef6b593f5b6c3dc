/*
 * Connection failure typed as a TimeOutException, so timeout handlers also catch it.
 */
package com.ixvovex.armi;

public class ConnectionException extends TimeOutException {

	public ConnectionException(String message) {
		super(message);
	}

}
