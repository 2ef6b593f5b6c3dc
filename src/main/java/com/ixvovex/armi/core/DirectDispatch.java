/*
 * Routes one decoded incoming packet to the action its dispatch info selects. That action is
 * either completing or failing a pending outgoing call by completion-handler id, or running a
 * method on a locally hosted skeleton object, looked up by object id and by a numeric method id or
 * a method name. dispatch builds a fresh RemoteInvocationContext for each packet, carrying the
 * engine, the incoming packet and the dispatch context, and hands it to one private handler.
 * Invoke paths answer through the dispatch context with a response or an error packet, and notify
 * paths send nothing. The handlers destroy the incoming packet when done, except that a result
 * handed to a completion handler is left to that handler.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.UserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DirectDispatch {
    private static Logger logger = LoggerFactory.getLogger(DirectDispatch.class);

    /**
     * Holds the context of the skeleton call currently running on this thread, and is null when no
     * notify or invoke is in progress because the code below clears it in finally blocks. It is
     * static and package-visible, so any class in this package can read it on the calling thread
     * during the call.
     */
    static ThreadLocal<RemoteInvocationContext> g_tlsRemoteInvocationContext = new ThreadLocal<RemoteInvocationContext>() {
        @Override
        protected synchronized RemoteInvocationContext initialValue() {
            return null;
        }
    };

    /**
     * The engine is copied into every context created here and is used to look up hosted skeleton
     * objects by id.
     */
    private Engine m_Core;

    DirectDispatch(Engine theCore) {
        m_Core = theCore;
    }

    void dispatch(IPacket packet, IDispatchContext ctx, DispatchInfoHack di) {
        // A new context per packet keeps per-call state apart between dispatcher threads that
        // share nothing else. The fields are assigned after reset(), so they hold this packet's
        // values whatever reset() does.
        RemoteInvocationContext ric = new RemoteInvocationContext();
        ric.reset();
        ric.m_Core = m_Core;
        ric.m_PacketIn = packet;
        ric.m_DispatchContext = ctx;

        //
        // Dispatch incoming packet
        //
        switch (di.type) {
        case DispatchInfoType.typeError:
            dispatchError(di.error.completionHandlerId, di.error.errorCode, di.error.errorMsg, ric);
            break;
        case DispatchInfoType.typeInvoke:
            dispatchInvoke(di.invoke.objectId, di.invoke.methodId, di.invoke.completionHandlerId, ric);
            break;
        case DispatchInfoType.typeInvokeS:
            dispatchInvokeS(di.invokeS.objectId, di.invokeS.methodName, di.invokeS.completionHandlerId, ric);
            break;
        case DispatchInfoType.typeNotify:
            dispatchNotify(di.notify.objectId, di.notify.methodId, ric);
            break;
        case DispatchInfoType.typeNotifyS:
            dispatchNotifyS(di.notifyS.objectId, di.notifyS.methodName, ric);
            break;
        case DispatchInfoType.typeResult:
            dispatchResult(di.result.completionHandlerId, ric);
            break;
        // Unknown types are only logged, and the packet is destroyed here because no handler takes
        // it.
        default:
            logger.error("discarding packet of unknown type '\\" + di.type + "'");
            packet.destroy();
            break;
        }
    }

    /**
     * Fails the pending call whose handler is registered under completionHandlerId, passing it the
     * remote error code and message. A missing handler or an exception while raising is only
     * logged, and the incoming packet is destroyed afterwards, outside the try, since it carries
     * nothing further.
     */
    private void dispatchError(int completionHandlerId, int errorCode, String errorMsg, RemoteInvocationContext ric) {
        logger.trace("Dispatch [ERROR: completionHandlerId=" + completionHandlerId +
                ", errorCode=" + errorCode + ", errorMsg='" + errorMsg + "']");

        try {
            IInternalCompletionHandler completionHandler;

            completionHandler = ric.m_DispatchContext.retrieveCompletionHandler(completionHandlerId);
            if (completionHandler != null)
                completionHandler.raiseException(errorCode, errorMsg);
            else
                logger.warn("unable to retrieve CompletionHandler associated with completionHandlerId=" + completionHandlerId);
        } catch (Exception ex) {
            logger.warn("dispatchError: ", ex);
        }
        ric.m_PacketIn.destroy();
    }

    /**
     * Passes the whole context to the waiting handler, which can then read the result from
     * ric.m_PacketIn. The incoming packet is destroyed here only when no handler waits for it.
     */
    private void dispatchResult(int completionHandlerId, RemoteInvocationContext ric) {
        logger.trace("Dispatch [RESULT: completionHandlerId=" + completionHandlerId + "]");

        try {
            IInternalCompletionHandler completionHandler;

            completionHandler = ric.m_DispatchContext.retrieveCompletionHandler(completionHandlerId);
            if (completionHandler != null)
                completionHandler.complete(ric);
            else {
                logger.warn("unable to retrieve CompletionHandler associated with completionHandlerId=" + completionHandlerId);
                ric.m_PacketIn.destroy();
            }
        } catch (Exception ex) {
            // If complete throws, the exception is only logged and the packet is not destroyed on
            // this path.
            logger.warn("dispatchResult: ", ex);
        }
    }

    /**
     * One-way call on a hosted object by numeric method id. No reply is sent, so lookup failures
     * and exceptions from the method are only logged, and the incoming packet is destroyed
     * afterwards either way.
     */
    private void dispatchNotify(int objectId, int methodId, RemoteInvocationContext ric) {
        logger.trace("Dispatch [NOTIFY: objectId=" + objectId + ", methodId=" + methodId + "]");

        try {
            ISkeletonObject skeleton;
            skeleton = ric.m_Core.getHostedObject(objectId);
            if (skeleton != null) {
                MethodInfo mi = skeleton.getMethodInfo(methodId);
                if (mi != null) {
                    // The context is published only for the duration of the call, and the finally
                    // clears it so a pooled thread does not carry it into the next packet it
                    // dispatches.
                    g_tlsRemoteInvocationContext.set(ric);
                    try {
                        mi.notify(skeleton, ric.m_PacketIn.getPacketExtractor());
                    } finally {
                        g_tlsRemoteInvocationContext.set(null);
                    }
                } else {
                    logger.warn("unable to retrieve method associated with methodId=" + methodId);
                }
            } else {
                logger.warn("unable to retrieve skeleton associated with objectId=" + objectId);
            }
        } catch (Exception ex) {
            logger.warn("dispatchNotify: ", ex);
        }
        ric.m_PacketIn.destroy();
    }

    /**
     * Same as dispatchNotify, except that the method is resolved by name instead of numeric id.
     */
    private void dispatchNotifyS(int objectId, String methodName, RemoteInvocationContext ric) {
        logger.trace("Dispatch [NOTIFY: objectId=" + objectId + ", methodName=" + methodName + "]");

        try {
            ISkeletonObject skeleton;
            skeleton = ric.m_Core.getHostedObject(objectId);
            if (skeleton != null) {
                MethodInfo mi = skeleton.getMethodInfo(methodName);
                if (mi != null) {
                    g_tlsRemoteInvocationContext.set(ric);
                    try {
                        mi.notify(skeleton, ric.m_PacketIn.getPacketExtractor());
                    } finally {
                        g_tlsRemoteInvocationContext.set(null);
                    }
                } else {
                    logger.warn("unable to retrieve method associated with methodName=" + methodName);
                }
            } else {
                logger.warn("unable to retrieve skeleton associated with objectId=" + objectId);
            }
        } catch (Exception ex) {
            logger.warn("dispatchNotify: ", ex);
        }
        ric.m_PacketIn.destroy();
    }

    /**
     * Runs mi with arguments read from the incoming packet and results written into a response
     * packet created for completionHandlerId, then enqueues that packet. A UserException becomes
     * an error packet with its own code and message, and any other exception becomes a General
     * error. m_PacketOut is cleared only after a successful enqueue, so on failure the caller
     * still sees the unsent response and destroys it.
     */
    private void _dispatchInvoke(ISkeletonObject skeleton, MethodInfo mi,
                                 int completionHandlerId, RemoteInvocationContext ric) {
        try {
            ric.m_PacketOut = ric.m_DispatchContext.createResponsePacket(completionHandlerId);
            g_tlsRemoteInvocationContext.set(ric);
            try {
                mi.invoke(skeleton, ric.m_PacketIn.getPacketExtractor(), ric.m_PacketOut.getPacketInserter());
            } finally {
                g_tlsRemoteInvocationContext.set(null);
            }

            ric.m_DispatchContext.enqueue(ric.m_PacketOut);
            // The enqueued packet belongs to the dispatch context from here on, and nulling the
            // field keeps the caller from destroying it.
            ric.m_PacketOut = null;
        } catch (UserException userException) {
            logger.warn("user exception caught while dispatching: " + userException.getErrorCode() +
                    ": " + userException.getMessage());
            ric.m_DispatchContext.sendErrorPacket(completionHandlerId,
                    userException.getErrorCode(),
                    userException.getMessage());
        } catch (Exception ex) {
            logger.warn("exception caught while dispatching: ", ex);

            // Translate full Java exception info into simple error text
            String str = "";
            str += ex.getMessage();
            str += " because ";
            if (ex.getCause() != null)
                str += ex.getCause().getMessage();
            ric.m_DispatchContext.sendErrorPacket(completionHandlerId,
                    RemoteExceptionCodes.General,
                    str);
        }
    }

    /**
     * Request-response call: every path sends either a response or an error packet. Failed object
     * or method lookups answer with code NullPointer.
     */
    private void dispatchInvoke(int objectId, int methodId, int completionHandlerId,
                                RemoteInvocationContext ric) {
        logger.trace("Dispatch [INVOKE: objectId=" + objectId + ", methodId=" + methodId +
                ", completionHandlerId=" + completionHandlerId + "]");

        ISkeletonObject skeleton = ric.m_Core.getHostedObject(objectId);
        if (skeleton != null) {
            MethodInfo mi = skeleton.getMethodInfo(methodId);
            if (mi != null)
                _dispatchInvoke(skeleton, mi, completionHandlerId, ric);
            else {
                logger.warn("unable to retrieve method associated with methodId=" + methodId);
                ric.m_DispatchContext.sendErrorPacket(completionHandlerId, RemoteExceptionCodes.NullPointer,
                        "methodId \"" + methodId + "\" does not exist");
            }
        } else {
            logger.warn("unable to retrieve skeleton associated with objectId=" + objectId);
            ric.m_DispatchContext.sendErrorPacket(completionHandlerId, RemoteExceptionCodes.NullPointer,
                    "object does not exist");
        }

        // After _dispatchInvoke, this is non-null only if a response packet was created but not
        // enqueued.
        if (ric.m_PacketOut != null)
            ric.m_PacketOut.destroy();

        ric.m_PacketIn.destroy();
    }

    /**
     * Same flow as dispatchInvoke, but the method is resolved by name, and a failed lookup names
     * the method in the error text.
     */
    private void dispatchInvokeS(int objectId, String methodName, int completionHandlerId,
                                 RemoteInvocationContext ric) {
        logger.trace("Dispatch [INVOKE: objectId=" + objectId + ", methodName=" + methodName +
                ", completionHandlerId=" + completionHandlerId + "]");

        ISkeletonObject skeleton = ric.m_Core.getHostedObject(objectId);
        if (skeleton != null) {
            MethodInfo mi = skeleton.getMethodInfo(methodName);
            if (mi != null)
                _dispatchInvoke(skeleton, mi, completionHandlerId, ric);
            else {
                logger.warn("unable to retrieve method associated with methodName= {}", methodName);
                ric.m_DispatchContext.sendErrorPacket(completionHandlerId,
                        RemoteExceptionCodes.NullPointer,
                        "method \"" + methodName + "\" does not exist");
            }
        } else {
            logger.warn("unable to retrieve skeleton associated with objectId=" + objectId);
            ric.m_DispatchContext.sendErrorPacket(completionHandlerId, RemoteExceptionCodes.NullPointer,
                    "object does not exist");
        }

        if (ric.m_PacketOut != null)
            ric.m_PacketOut.destroy();

        ric.m_PacketIn.destroy();
    }
}
