/*
 * Unchecked error with a message and an optional cause; callers catching it need not declare it.
 */
package com.ixvovex.armi;

/**
 * A stub's generated version differs from the one the remote skeleton reports.
 */
public class VersionMismatchException extends RuntimeException {

	public VersionMismatchException(String message) {
		super(message);
	}

	public VersionMismatchException(String message, Throwable cause) {
		super(message, cause);
	}

}
