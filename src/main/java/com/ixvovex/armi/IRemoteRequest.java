/*
 * Outgoing call whose arguments are filled through the inserter before execute or execute_async.
 */
package com.ixvovex.armi;

public interface IRemoteRequest {

	IPacketInserter getPacketInserter();

	void execute()
			throws UserException, TimeOutException;

	void execute_async();

}
