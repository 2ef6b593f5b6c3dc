/*
 * A link between a local and a remote URI, belonging to a core, that can be checked and closed.
 */
package com.ixvovex.armi;

public interface IConnection {

	String getLocalURI();

	String getRemoteURI();

	ICore getCore();


	boolean isOpen();

	void close();

}
