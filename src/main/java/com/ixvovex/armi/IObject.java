package com.ixvovex.armi;

/**
 * IObject is the base interface of ISkeletonObject.
 */
public interface IObject {

	int getLocalObjectId();

	void heartbeat()
			throws TimeOutException, UserException;

	/**
	 * Tests whether both refer to one target, not whether their contents are equal.
	 */
	boolean refersToSameObject(final IObject rhs);

}
