package com.ixvovex.armi.core;

import com.ixvovex.armi.IConnection;
import com.ixvovex.net4j.IChannelHandler;

/**
 * Specifies the local part of the Connection.
 */
interface IBaseConnection extends IConnection, IChannelHandler {
    /**
     * shutdown - shutdown an A-RMI connection
     * @param bImmediate - immediate or 'graceful' shutdown
     * @param nReason - reason code in order to identify what type of
     *                  event we're shutting down
     */
    void shutdown(boolean bImmediate, int nReason);
}
