/*
 * Inserts objects by registering them with the core as skeleton objects under the given id.
 */
package com.ixvovex.armi;

public abstract class BasePacketInserter implements IPacketInserter {

	@Override
	public
	void insertObject(int id, IObject val) {
		getCore().insertSkeletonObject(this, id, val);
	}
}
