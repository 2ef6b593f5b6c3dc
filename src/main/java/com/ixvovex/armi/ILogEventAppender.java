/*
 * Sink that receives finished log events, as StandardEventLogger.finishEvent passes them.
 */
package com.ixvovex.armi;

public interface ILogEventAppender {

	public void append(ILogEvent ev);
}
