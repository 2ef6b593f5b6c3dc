/*
 * Unchecked timeout error carrying a message and, optionally, the failure that revealed the
 * timeout, which stays reachable as the cause.
 */
package com.ixvovex.armi;

/**
 * A remote call or connection attempt did not complete in time. Unchecked, so interface methods
 * that declare nothing can still let it, or ConnectionException, pass.
 */
public class TimeOutException extends RuntimeException {

	public TimeOutException(String message) {
		super(message);
	}

	public TimeOutException(String message, Throwable cause) {
		super(message, cause);
	}

}
