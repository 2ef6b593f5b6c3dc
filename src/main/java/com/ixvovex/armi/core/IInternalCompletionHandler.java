package com.ixvovex.armi.core;

/**
 * Abandoned is final. After it, neither complete nor raiseException follows for that request.
 */
interface IInternalCompletionHandler {
    /**
     * complete the completion handler matched with this packet. This method is called with
     * the appropriate 'basket' of packet after extraction
     * @param rpc - internal context exposing the packet data
     */
    void complete(RemoteInvocationContext rpc);

    /**
     * raise an exception instead of calling complete.
     * @param nErrorCode - error code associated with this exception.
     * @param strErrorMessage - free form error message
     */
    void raiseException(int nErrorCode, String strErrorMessage);

    /**
     * Request is abandoned. This is a notification that the request will never be complete()d or raiseException()d in the future.
     */
    void abandoned();
}
