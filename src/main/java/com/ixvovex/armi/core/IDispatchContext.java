package com.ixvovex.armi.core;

import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.IPacket;

/**
 * Represents the dispatching context that plugs into an incoming packet.
 */
interface IDispatchContext {
    /**
     * Retrieve the completion handler corresponding to the request id in the
     * incoming packet.
     * @param nRequestId - request id of the packet whose completion handler
     *                     we need to obtain
     * @return the registered CH
     */
    IInternalCompletionHandler retrieveCompletionHandler(int nRequestId);


    /**
     * Create an IPacket that can be used for creating a response.
     * @param nRequestId - this is the request id of the request that this response
     *                     packet will be answering. It is used as an identifying
     *                     token for the other side.
     * @return outbound packet, ready to fill
     */
    IPacket createResponsePacket(int nRequestId);

    /**
     * Generate an error packet and enqueue it.
     * @param nRequestId - id of the request being answered
     * @param nErrorCode - error code of and exception being thrown of this request
     * @param strErrorMessage - error message to accompany the exception
     */
    void sendErrorPacket(int nRequestId, int nErrorCode, String strErrorMessage);

    /**
     * Expose the current connection corresponding to the (incoming)request that we're responding to.
     * @return - the current connection
     */
    IConnection getConnection();

    /**
     * enqueue an outbound packet.
     * @param packet - the packet to send
     */
    void enqueue(IPacket packet);
}
