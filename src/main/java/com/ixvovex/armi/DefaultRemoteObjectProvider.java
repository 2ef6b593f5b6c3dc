/*
 * Looks up named remote objects at one fixed remote URI. Each retrieve asks the core for that
 * URI's object register, queries it by name, and turns a null result into an InvalidUseException.
 */
package com.ixvovex.armi;

public class DefaultRemoteObjectProvider implements IRemoteObjectProvider {

	ICore core;
	String remoteURI;
	String remoteOptions;

	public DefaultRemoteObjectProvider(ICore core, String remoteURI) {
		this.core = core;
		this.remoteURI = remoteURI;
		// The two-argument form sets the options to an empty string rather than null.
		this.remoteOptions = "";
	}

	public DefaultRemoteObjectProvider(ICore core, String remoteURI, String remoteOptions) {
		this.core = core;
		this.remoteURI = remoteURI;
		this.remoteOptions = remoteOptions;
	}

	@Override
	public IRemoteObject retrieve(String name)
			throws InvalidUseException, TimeOutException {
		// The register is fetched again on every call, not cached in a field.
		IObjectRegister objReg = this.core.getRemoteObjectRegister(this.remoteURI, this.remoteOptions);
		IRemoteObject ro = objReg.lookupRemoteObject(name);
		if (ro == null) {
			throw new InvalidUseException("unable to retrieve '" + name + "' at remote '" + this.remoteURI + "'");
		}
		return ro;
	}

}
