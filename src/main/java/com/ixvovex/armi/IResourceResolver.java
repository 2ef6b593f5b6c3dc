package com.ixvovex.armi;

import com.ixvovex.net4j.IChannel;

import java.util.List;

/**
 * Passed to ARMI.createInstance; DefaultResourceResolver is used when none is given.
 */
public interface IResourceResolver {

	/**
	 * Callback used to resolve a resource to an object register or local object.
	 * The outcome is reported through resolveResult.
	 */
	public void onResolve(ICore core, IChannel channel, String resource, List<String> subPath, IResolveResult resolveResult);

}
