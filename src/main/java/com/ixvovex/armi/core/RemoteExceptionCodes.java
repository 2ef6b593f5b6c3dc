/*
 * Fixed negative codes for null-pointer, general and abandoned-wait failures.
 */
package com.ixvovex.armi.core;

public class RemoteExceptionCodes {
    public static final int NullPointer = -1;
    public static final int General = -2;
    public static final int WaitAbandoned = -3;
}
