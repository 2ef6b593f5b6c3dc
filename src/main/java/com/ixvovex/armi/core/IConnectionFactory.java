/*
 * Creates a base connection over a channel, as server or client.
 */
package com.ixvovex.armi.core;

import com.ixvovex.net4j.IChannel;

interface IConnectionFactory {
    IBaseConnection createConnection(IChannel channel, boolean bServer, String strType, String strReference);
}
