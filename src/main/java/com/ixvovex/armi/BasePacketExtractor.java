/*
 * Extracts an object by asking the core for the remote object under the id and wrapping it with
 * the given factory; refValue is not used.
 */
package com.ixvovex.armi;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BasePacketExtractor implements IPacketExtractor {

	@Override
	public
	IObject extractObject(int id, AtomicReference<IObject> refValue, IRemoteObjectFactory factory) {
		IRemoteObject ro = getCore().extractRemoteObject(this, id);
		return factory.createInstance(ro);
	}

}
