package com.ixvovex.armi.core;

import com.ixvovex.armi.ICompletionHandler;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries the outcome of one remote invocation from the packet handler thread to the caller
 * waiting in executeCompletion. It is single-use; no flag is ever reset.
 */
class RemoteInvocationCompletionHandler implements IInternalCompletionHandler
{
    private static Logger logger = LoggerFactory.getLogger(RemoteInvocationCompletionHandler.class);

    // This method is called from the packet handler thread.
    // It is thus done that this thread released the lock
    @Override
    public void complete(RemoteInvocationContext ric)
    {
        m_Lock.lock();
        try
        {
            // After the caller has given up on a timeout, a late reply is destroyed here because
            // nothing will read it.
            if (m_bAbandonedByRequest)
            {
                ric.m_PacketIn.destroy();
                return;
            }

            m_bCompleted = true;
            m_RemoteInvocationContext = ric;
            // signal is enough because only the one caller blocked in executeCompletion waits on
            // this condition.
            m_Condition.signal();
        }
        finally
        {
            m_Lock.unlock();
        }
    }

    // This method is called from the packet handler thread.
    // It is thus done that this thread released the lock
    @Override
    public void raiseException(int nErrorCode, String strErrorMessage)
    {
        m_Lock.lock();
        try
        {
            // A late error after a timeout is dropped.
            if (m_bAbandonedByRequest)
            {
                return;
            }

            m_bCompleted = true;
            m_nErrorCode = nErrorCode;
            m_strErrorMessage = strErrorMessage;
            m_Condition.signal();
        }
        finally
        {
            m_Lock.unlock();
        }
    }

    @Override
    public void abandoned()
    {
        // Reported as code WaitAbandoned, so executeCompletion routes it to remoteException, being
        // negative but not NullPointer.
        raiseException(RemoteExceptionCodes.WaitAbandoned, "abandoned");
    }

    // This method is supposed to be called on the thread blocked on the execute-remote-call.
    public void executeCompletion(ICompletionHandler completionHandler, int nTimeoutMs) throws UserException, TimeOutException
    {
        m_Lock.lock();
        try
        {
            // Example: 5000 ms is 5,000,000,000 ns. awaitNanos returns the time left, so spurious
            // wakeups do not stretch the total wait. A timeout of 0 or less skips waiting.
            long nanosTimeout = TimeUnit.MILLISECONDS.toNanos(nTimeoutMs);
            while (!m_bCompleted && nanosTimeout > 0)
            {
                try
                {
                    nanosTimeout = m_Condition.awaitNanos(nanosTimeout);
                }
                catch (InterruptedException ex)
                {
                    // An interrupt is logged and ends the wait as a timeout; the thread stays
                    // interrupted.
                    logger.error("Interrupted exception caught while completing remote invocation: ", ex);
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (!m_bCompleted)
            {
                // Set under the lock, so a reply arriving afterwards is destroyed by complete
                // instead of stored.
                m_bAbandonedByRequest = true;
                completionHandler.timeOutException("invocation request timed out");
            }

            /*
                - if the exception is given by a value larger than 0 ( > 0) it is considered an user
                  defined exception. A user exception will throw an IUserException to the caller.
            */
            if (m_nErrorCode > 0)
            {
                completionHandler.userException(m_nErrorCode, m_strErrorMessage);
            }

            /*
                - an exception thrown by the execution of the remote method is transferred to the caller.
            */
            else if (m_nErrorCode < 0)
            {
                switch (m_nErrorCode)
                {
                case RemoteExceptionCodes.NullPointer:
                    completionHandler.remoteNullPointerException(m_strErrorMessage);
                    break;
                default:
                    //TODO: specific exception classes needed
                    completionHandler.remoteException(m_strErrorMessage);
                    break;
                }
            }

            /*
                -   the completion handler is called having the unmarshaller connected to the packet.
                    Using this extractor the resulting data of the method invocation can be extracted.
            */
            else
            {
                // The thread-local exposes this invocation's context to code run by the completion
                // handler on this thread; it is cleared right after.
                DirectDispatch.g_tlsRemoteInvocationContext.set(m_RemoteInvocationContext);

                completionHandler.complete(m_RemoteInvocationContext.m_PacketIn.getPacketExtractor());

                DirectDispatch.g_tlsRemoteInvocationContext.set(null);

                // The reply packet is destroyed and the reference dropped once its data has been
                // extracted.
                m_RemoteInvocationContext.m_PacketIn.destroy();
                m_RemoteInvocationContext.m_PacketIn = null;
            }

            return;

        }
        finally
        {
            m_Lock.unlock();
        }
    }

    private Lock m_Lock = new ReentrantLock();
    private Condition m_Condition = m_Lock.newCondition();

    private RemoteInvocationContext m_RemoteInvocationContext;

    private boolean m_bCompleted = false;
    private int m_nErrorCode = 0;
    private String m_strErrorMessage = "";

    private boolean m_bAbandonedByRequest = false;
}
