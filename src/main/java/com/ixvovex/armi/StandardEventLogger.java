/*
 * Creates StandardLogEvent objects tagged with one fixed object name and passes each finished
 * event to a single appender through finishEvent.
 */
package com.ixvovex.armi;

public class StandardEventLogger implements IEventLogger {

	private String objectName;
	private ILogEventAppender appender;

    public StandardEventLogger(String objectName, ILogEventAppender appender) {
    	this.objectName = objectName;
    	this.appender = appender;
    }

	@Override
	public ILogEvent startEvent(String methodName) {
		return new StandardLogEvent(this, this.objectName, methodName);
	}

	/**
	 * Forwards the event straight to the appender, with no filtering.
	 */
	public void finishEvent(StandardLogEvent logEvent) {
		this.appender.append(logEvent);
	}
}
