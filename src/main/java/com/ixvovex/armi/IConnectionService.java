/*
 * Local endpoint that maps skeleton objects to URIs and can be closed.
 */
package com.ixvovex.armi;

public interface IConnectionService {

	String getLocalURI();
	
	void close();

	String object2uri(ISkeletonObject ro);

}
