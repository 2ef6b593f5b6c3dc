/*
 * Unchecked exception; besides the message forms, it can wrap a cause alone, taking its message
 * from that cause.
 */
package com.ixvovex.armi.core;

/**
 * An internal failure of the core, such as a call after shutdown or a packet that cannot be read.
 */
public class InternalException extends RuntimeException {

	public InternalException(String message) {
		super(message);
	}

	public InternalException(String message, Throwable cause) {
		super(message, cause);
	}

	public InternalException(Throwable cause) {
		super(cause);
	}

}
