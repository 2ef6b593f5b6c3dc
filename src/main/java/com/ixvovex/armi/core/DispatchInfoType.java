/*
 * Defines six DispatchInfo tags. Four are ASCII letter bytes, and the two S variants use negative
 * bytes that no ASCII letter can equal.
 */
package com.ixvovex.armi.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DispatchInfoType {
    private static Logger logger = LoggerFactory.getLogger(DispatchInfoType.class);
    public static final byte typeError  = 'E';
    public static final byte typeResult = 'R';
    public static final byte typeNotify = 'N';
    public static final byte typeInvoke = 'I';
    public static final byte typeNotifyS = -95;
    public static final byte typeInvokeS = -100;
}
