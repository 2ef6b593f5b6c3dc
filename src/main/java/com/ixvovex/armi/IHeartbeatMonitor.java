/*
 * Handle on the monitoring of one object and its callback; cancel stops it.
 */
package com.ixvovex.armi;

public interface IHeartbeatMonitor {

	void cancel();

	IObject getObject();

	IHeartbeatMonitorCallback getCallback();

}
