/*
 * Starts a log event for one call, named by its method.
 */
package com.ixvovex.armi;

public interface IEventLogger {

    ILogEvent startEvent(String methodName);

}
