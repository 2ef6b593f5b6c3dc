/*
 * Receives the outcome of resolving a resource: accept it locally or through a proxy, reject it
 * with an error, or redirect to another URI.
 */
package com.ixvovex.armi;

import com.ixvovex.net4j.IChannel;

import java.util.List;

public interface IResolveResult {

	public void accept(IChannel channel, List<String> subPath);

	public void acceptProxy(IChannel channel, List<String> subPath, String proxyURI, String options);

	public void reject(IChannel channel, int errorCode, String errorMessage);

	public void rejectRedirect(IChannel channel, String uri);

}
