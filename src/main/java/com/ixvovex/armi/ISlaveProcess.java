package com.ixvovex.armi;

/**
 * Callbacks for a process run by ICore.run. Activation and deactivation bracket the lifetime of
 * its services.
 */
public interface ISlaveProcess {

	/** Called when the services for the slave are ready for activation */
	void onActivateServices(ICore callDispatcher);

	/** Called when the services for the slave need to be de-activated */
	void onDeactivateServices(ICore callDispatcher);

	/** Called when the slave receives a heartbeat from the master. */
	void onMasterHeartbeat();

	/** Called when the slave fails to receive a heartbeat from the master. */
	void onMasterHeartbeatFail();

}
