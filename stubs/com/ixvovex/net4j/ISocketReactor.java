// Replacement of the unpublished com.ixvovex.net4j transport library: only what ARMI calls.
package com.ixvovex.net4j;

/**
 * The thread that waits on the sockets and calls the channel handlers.
 */
public interface ISocketReactor {

	void startProcessing();

	/**
	 * Stops the thread and closes the sockets still registered.
	 */
	void stopProcessing();
}
