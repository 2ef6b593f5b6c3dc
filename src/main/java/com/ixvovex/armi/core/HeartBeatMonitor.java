/*
 * Holds one heartbeat job, which sends a "heartbeat" request with method id 0 to a remote object
 * and reports the outcome to a callback. Its next expiry time, set to now plus the poll delay at
 * construction and on reset, orders monitors through compareTo. execute performs one round and
 * returns false once the job should stop. The lock guards the cancelled and abandoned flags and is
 * released during the remote call, so cancel can run meanwhile. Afterwards execute re-checks the
 * flags, so it reports no result once cancel has completed.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.ICompletionHandler;
import com.ixvovex.armi.IHeartbeatMonitor;
import com.ixvovex.armi.IHeartbeatMonitorCallback;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.RemoteException;
import com.ixvovex.armi.RemoteNullPointerException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HeartBeatMonitor implements IHeartbeatMonitor, Comparable<HeartBeatMonitor>
{
    private static Logger logger = LoggerFactory.getLogger(HeartBeatMonitor.class);

    final private Lock m_Lock = new ReentrantLock();

    private HeartBeatMonitorThread m_HeartBeatMonitorThread;

    private IObject m_Object; // protected by m_Lock

    private IRemoteObject m_RemoteObject;  // protected by m_Lock
    private IHeartbeatMonitorCallback m_HeartbeatMonitorCallback;

    /**
     * Delay added to the current time to get the next expiry.
     */
    private int m_nPollDelayMs;

    /**
     * Passed as the timeout to each heartbeat request.
     */
    private int m_nMsInvokeTimeout; // The timeout of the remote invocation.

    /**
     * Read by compareTo and replaced by reset; not guarded by m_Lock.
     */
    private Date m_NextExpiryTime;

    /**
     * Set when heartbeatFail returns false. Once it is set, execute returns false without sending
     * anything.
     */
    private boolean m_bAbandoned; // protected by m_Lock

    private boolean m_bCancelled; // protected by m_Lock

    /**
     * Only describes the outgoing request, which is why notify and invoke below do nothing.
     */
    private MethodInfo m_MethodInfo;

    HeartBeatMonitor(HeartBeatMonitorThread hbmt,
                    IObject theObject,
                    IRemoteObject remoteObject,
                    IHeartbeatMonitorCallback hmcb,
                    int nMsPollDelay,
                    int nMsInvokeTimeout )
    {
        m_HeartBeatMonitorThread = hbmt;
        m_Object = theObject;
        m_RemoteObject = remoteObject;
        m_HeartbeatMonitorCallback = hmcb;
        m_nPollDelayMs = nMsPollDelay;
        m_nMsInvokeTimeout = nMsInvokeTimeout;

        // With a poll delay of 2000 ms, a monitor created at time t first falls due at t+2000.
        m_NextExpiryTime = new Date(System.currentTimeMillis() + m_nPollDelayMs);
        m_bAbandoned = false;
        m_bCancelled = false;

        m_MethodInfo = new MethodInfo(0, "heartbeat")
        {

            @Override
            public void notify(ISkeletonObject skel, IPacketExtractor pe)
            {
            }

            @Override
            public void invoke(ISkeletonObject skel, IPacketExtractor pe,
                    IPacketInserter pi) throws UserException, TimeOutException
            {
            }
        };
    }

    /**
     * Idempotent: only the first call removes the monitor from the thread and fires
     * heartbeatCancelled. The callback runs while the lock is held, so a concurrent execute waits
     * for it and then sees the cancelled flag.
     */
    public void cancel()
    {
        logger.trace("cancel");
        m_Lock.lock();
        try
        {
            if (m_bCancelled)
            {
                return;
            }

            m_HeartBeatMonitorThread.remove(this);
            m_bCancelled = true;
            m_HeartbeatMonitorCallback.heartbeatCancelled(m_Object);
        }
        finally
        {
            m_Lock.unlock();
        }
    }

    public IObject getObject()
    {
        return m_Object;
    }

    public IHeartbeatMonitorCallback getCallback()
    {
        return m_HeartbeatMonitorCallback;
    }

    /**
     * The earlier expiry sorts first. With this due at 5000 and o due at 2000, the result is 1.
     */
    public int compareTo(HeartBeatMonitor o)
    {
        if (o.m_NextExpiryTime.before(m_NextExpiryTime))
            return 1;
        else if (o.m_NextExpiryTime.after(m_NextExpiryTime))
            return -1;
        else
            return 0;
    }

    /**
     * With now at 10000 ms and a poll delay of 500, the next expiry becomes 10500.
     */
    void reset(Date now)
    {
        logger.trace("setting new expiry to {} + {} ms", now, m_nPollDelayMs);
        m_NextExpiryTime = new Date(now.getTime() + m_nPollDelayMs);
        logger.trace("resetted to {}", m_NextExpiryTime);
    }

    Date nextExpiryTime()
    {
        return m_NextExpiryTime;
    }

    /**
     * complete ignores the reply. Each error callback throws the matching exception type instead
     * of recording it.
     */
    private class Async_heartbeat_CompletionHandler implements ICompletionHandler
    {
        public Async_heartbeat_CompletionHandler() {}

        public void complete(IPacketExtractor pe)
        {
            // just ignore the packet given
        }

        public void timeOutException(String strErrorMessage)
                throws TimeOutException
        {
            throw new TimeOutException(strErrorMessage);
        }

        public void remoteNullPointerException(String strErrorMessage)
                throws RemoteNullPointerException
        {
            throw new RemoteNullPointerException(strErrorMessage);
        }

        public void remoteException(String strErrorMessage)
                throws RemoteException
        {
            throw new RemoteException(strErrorMessage);
        }

        public void userException(int nErrorCode, String strErrorMessage)
                throws UserException
        {
            throw new UserException(nErrorCode, strErrorMessage);
        }
    }

    /**
     * Copies the references under the lock, sends the request without it, and counts
     * UserException, TimeOutException and RemoteException as a failed heartbeat; any other
     * exception leaves the method. It returns false when cancelled or abandoned before or after
     * the call, and true after a success.
     */
    boolean execute()
    {
        logger.trace("execute");
        IRemoteObject remoteObject = null;
        IHeartbeatMonitorCallback callback = null;
        IObject obj = null;
        boolean bContinue = false;
        boolean bHeartBeatSuccess = false;

        m_Lock.lock();
        try
        {
            if (m_bCancelled || m_bAbandoned)
            {
                return false;
            }

            remoteObject = m_RemoteObject;
            callback = m_HeartbeatMonitorCallback;
            obj = m_Object;
        }
        finally
        {
            m_Lock.unlock();
        }

        try
        {
            Async_heartbeat_CompletionHandler ach = new Async_heartbeat_CompletionHandler();
            // The request carries m_nMsInvokeTimeout as its timeout.
            IRemoteRequest rr = remoteObject.createRequest(m_MethodInfo, ach, m_nMsInvokeTimeout);
            rr.execute();
            bHeartBeatSuccess = true;
        }
        catch (UserException te)
        {
            bHeartBeatSuccess = false;
        }
        catch (TimeOutException te)
        {
            bHeartBeatSuccess = false;
        }
        catch (RemoteException re)
        {
            bHeartBeatSuccess = false;
        }

        // A cancel that completed during the remote call suppresses the success or fail callback.
        m_Lock.lock();
        try
        {
            if (m_bCancelled || m_bAbandoned)
            {
                return false;
            }
        }
        finally
        {
            m_Lock.unlock();
        }

        if (bHeartBeatSuccess)
        {
            callback.heartbeatSuccess(obj);
        }
        else
        {
            // The callback decides the job's fate: true keeps monitoring, false marks the monitor
            // abandoned.
            bContinue = callback.heartbeatFail(obj);
            m_Lock.lock();
            try
            {
                m_bAbandoned = !bContinue;
            }
            finally
            {
                m_Lock.unlock();
            }
        }

        // After a success m_bAbandoned is still false, so this returns true. After a failure it
        // returns what heartbeatFail answered.
        return !m_bAbandoned;
    }

    public boolean isAbandoned()
    {
        return m_bAbandoned;
    }
}
