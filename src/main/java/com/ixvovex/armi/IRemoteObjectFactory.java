package com.ixvovex.armi;

/**
 * BasePacketExtractor uses it to wrap remote references as typed objects.
 */
public interface IRemoteObjectFactory {

	/**
	 * Create an IObject instance based on the RemoteObject instance.
	 *
	 * @param ro The remote object to create an instance of.
	 * @return An IObject instantiated with RemoteObject ro.
	 */
	IObject createInstance(IRemoteObject ro);

}
