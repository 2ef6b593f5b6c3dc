/*
 * Unchecked exception for API misuse; the two constructors differ only in whether an underlying
 * cause is attached.
 */
package com.ixvovex.armi;

/**
 * The caller used the API wrongly, e.g. a null argument, a malformed URI or an unknown name.
 */
public class InvalidUseException extends RuntimeException {

	public InvalidUseException(String message) {
		super(message);
	}

	public InvalidUseException(String message, Throwable cause) {
		super(message, cause);
	}

}
