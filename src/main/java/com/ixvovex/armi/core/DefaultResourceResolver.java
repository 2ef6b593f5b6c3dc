/*
 * Resolver that never refuses: each handshake request is accepted on its own channel, and the list
 * it receives is passed to accept unchanged.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IResolveResult;
import com.ixvovex.armi.IResourceResolver;
import com.ixvovex.net4j.IChannel;

import java.util.List;

/**
 * Accepts every resource with the encodings the client offers.
 */
public class DefaultResourceResolver implements IResourceResolver {

	@Override
	public void onResolve(ICore core, IChannel channel, String resource, List<String> subPath, IResolveResult resolveResult) {
		resolveResult.accept(channel, subPath);
	}

}
