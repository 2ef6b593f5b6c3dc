package com.ixvovex.armi;

/**
 * Receives outcomes of a background heartbeat. The return value of heartbeatFail decides whether
 * monitoring continues.
 */
public interface IHeartbeatMonitorCallback {

	/**
	 * Callback when the heartbeat succeeds.
	 */
	void heartbeatSuccess(IObject object);

	/**
	 * Callback when the heartbeat fails.
	 * @param object
	 * @return Return true to remove the object from the set of services
	 *         to be monitored. Return false to keep monitoring the object.
	 */
	boolean heartbeatFail(IObject object);

	/**
	 * Callback when the heartbeat for the object is cancelled.
	 */
	void heartbeatCancelled(IObject object);

}
