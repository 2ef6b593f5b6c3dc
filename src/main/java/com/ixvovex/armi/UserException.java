/*
 * A checked exception carrying an integer error code along with the usual message and cause; the
 * no-argument constructor leaves the code at 0.
 */
package com.ixvovex.armi;

public class UserException extends Exception {

    public UserException() {
    }

    public UserException(int nErrorCode, String message) {
        super(message);
        errorCode = nErrorCode;
    }

    public UserException(int nErrorCode, String message, Throwable cause) {
        super(message, cause);
        errorCode = nErrorCode;
    }


    public UserException(int nErrorCode, Throwable cause) {
        super(cause);
        errorCode = nErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private int errorCode;
}
