/*
 * Resolves a connection factory for a channel and credentials, delivering it through the
 * AtomicReference.
 */
package com.ixvovex.armi.core;

import com.ixvovex.net4j.IChannel;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

interface IConnectionFactoryResolver {
    ResourceResult resolveConnectionFactory(IChannel channel, String strPrincipal, List<String> astrCredentials, AtomicReference<IConnectionFactory> result);
}
