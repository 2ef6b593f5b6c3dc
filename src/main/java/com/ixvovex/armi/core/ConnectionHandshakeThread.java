/*
 * Runs one dispatcher thread that hands queued handshake requests to short-lived worker threads,
 * each of which resolves a connection factory and completes its handshake. queueRequest adds a
 * request to a priority queue under m_Lock and signals m_Cond; run waits on that condition until
 * there is work or termination, then polls one request and starts a worker for it. startProcessing
 * must run before queued requests are dispatched, and stopProcessing sets the terminate flag,
 * signals and joins the dispatcher. Workers report back through completeUseConnection or
 * completeDisconnect, and runtime exceptions become InternalError disconnects.
 */
package com.ixvovex.armi.core;

import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// helper thread for PassiveConnectionHandshake
class ConnectionHandshakeThread implements Runnable {
    private static Logger Log = LoggerFactory.getLogger(ConnectionHandshakeThread.class);

    /**
     * Requests are ordered by resource string, so the queue hands them out in lexicographic order,
     * not arrival order: queuing "b" and then "a" dispatches "a" first. A null resource fails in
     * compareTo once two entries are compared.
     */
    class HandshakeData implements Comparable<HandshakeData> {
        String strResource;
        List<String> vectorEncodings;
        PassiveConnectionHandshake handshake;

        @Override
        public int compareTo(HandshakeData h) {
            return this.strResource.compareTo(h.strResource);
        }
    }

    private final Lock m_Lock = new ReentrantLock();
    private final Condition m_Cond = m_Lock.newCondition();
    private IConnectionFactoryResolver m_ConnectionFactoryResolver;
    private Thread m_Thread;
    private PriorityQueue<HandshakeData> m_Queue;
    /**
     * Read and written only while holding m_Lock. It starts as true and stays true until
     * startProcessing clears it.
     */
    boolean m_bTerminate;

    ConnectionHandshakeThread(IConnectionFactoryResolver connectionFactoryResolver) {
        this.m_ConnectionFactoryResolver = connectionFactoryResolver;
        this.m_Thread = null;
        this.m_Queue = new PriorityQueue<>();
        this.m_bTerminate = true;
    }

    @Override
    public void run() {
        // get TM lock
        m_Lock.lock();
        try {
            while (true) {
                for (; ; ) {
                    // The condition is checked again after every wakeup, so spurious wakeups just
                    // loop back to waiting.
                    if (m_bTerminate || !m_Queue.isEmpty()) {
                        break;
                    }
                    // wait for work
                    m_Cond.awaitUninterruptibly(); // RELEASES TM LOCK
                }
                // Termination is tested before the queue, so requests still queued at stop are
                // left undispatched.
                if (m_bTerminate) {
                    return;
                }
                if (!m_Queue.isEmpty()) {
                    HandshakeData d = null;
                    try {
                        d = m_Queue.poll();
                    } catch (Exception ex) {
                        Log.error("run: ", ex);
                    }
                    // d is null if polling the queue failed
                    if (d != null) {
                        // guarantee to unlock TM
                        m_Lock.unlock();
                        // The lock is released while the worker is created and started, so
                        // queueRequest callers are not blocked. The finally reacquires it so the
                        // outer finally's unlock stays balanced.
                        try {
                            // A local copy is needed because the anonymous Runnable can capture
                            // only effectively final variables.
                            HandshakeData finalD = d;
                            Thread handleRequestThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleRequest(finalD.handshake, finalD.strResource, finalD.vectorEncodings);
                                }
                            });
                            // set thread name to something meaningful for the log file
                            handleRequestThread.setName("ConnectionHandshakeHandleRequestThread[" + handleRequestThread.getId() + "]");
                            // start thread without waiting for it to end
                            handleRequestThread.start();
                        } finally {
                            // get TM lock again
                            m_Lock.lock();
                        }
                    }
                }
            }
        } finally {
            // unlock TM when done
            m_Lock.unlock();
        }
    }

    void startProcessing() {
        Log.trace("startProcessing");
        m_Lock.lock();
        try {
            // Only one dispatcher may exist at a time; a second start without a stop is rejected.
            if (m_Thread != null) {
                throw new InternalException("Thread already running");
            }
            m_bTerminate = false;
            m_Thread = new Thread(this);
            // set thread name to something meaningful for the log file
            m_Thread.setName("ConnectionHandshakeThread[" + m_Thread.getId() + "]");
            m_Thread.start();
        } finally {
            m_Lock.unlock();
        }
    }

    void stopProcessing() {
        Log.trace("stopProcessing");
        m_Lock.lock();
        try {
            if (m_Thread == null) {
                throw new InternalException("Thread already stopped");
            }
            m_bTerminate = true;
            // A single signal is enough because only the dispatcher thread waits on m_Cond.
            m_Cond.signal();
        } finally {
            m_Lock.unlock();
        }
        // The join happens after releasing the lock because run needs the lock to see the
        // terminate flag; joining while holding it would deadlock.
        try {
            m_Thread.join();
            // m_Thread is cleared only after a completed join. If the join is interrupted, it
            // stays set, so a later startProcessing throws.
            m_Thread = null;
        } catch (InterruptedException ex) {
            Log.error("stopProcessing: ", ex);
        }
    }

    private void handleRequest(PassiveConnectionHandshake pasvCnxNego, String strResource, List<String> vectorEncodings) {
        Log.trace("handleRequest");
        // this method runs in its own thread; runtime exceptions are reported
        // back to the handshake as a disconnect instead of escaping the thread
        try {
            AtomicReference<IConnectionFactory> connectionFactoryRef = new AtomicReference<>();
            // The resolver fills connectionFactoryRef; it is read only for NoError.
            final ResourceResult r = m_ConnectionFactoryResolver.resolveConnectionFactory(pasvCnxNego.getChannel(), strResource, vectorEncodings, connectionFactoryRef);
            switch (r.resultCode) {
                case ResourceResult.ResultCodes.RedirectInternal:
                    // asynchronous result is not handled yet
                    HandshakeData d = new HandshakeData();
                    d.handshake = pasvCnxNego;
                    d.strResource = strResource;
                    d.vectorEncodings = vectorEncodings;
                    break;
                case ResourceResult.ResultCodes.NoError:
                    // The factory reference is read only here, because the resolver is expected to
                    // fill it only when it returns NoError.
                    pasvCnxNego.completeUseConnection(connectionFactoryRef.get(), r.strData, strResource);
                    break;
                default:
                    // Every other result code is forwarded unchanged as the disconnect reason.
                    pasvCnxNego.completeDisconnect(r);
                    break;
            }
        } catch (RuntimeException rte) {
            // InternalError with the exception message reports the failure as a disconnect.
            ResourceResult r = new ResourceResult(ResourceResult.ResultCodes.InternalError, rte.getMessage());
            pasvCnxNego.completeDisconnect(r);
        }
    }

    void queueRequest(PassiveConnectionHandshake pasvCnxNego, String strResource, List<String> vectorEncodings) {
        Log.trace("queueRequest( ..., '{}', {}", strResource, vectorEncodings);
        m_Lock.lock();
        try {
            HandshakeData d = new HandshakeData();
            d.strResource = strResource;
            d.vectorEncodings = vectorEncodings;
            d.handshake = pasvCnxNego;
            m_Queue.add(d);
            // One signal per added request wakes the dispatcher if it is waiting. If it is busy
            // spawning a worker, it sees the non-empty queue on its next check.
            m_Cond.signal();
        } catch (Exception ex) {
            Log.error("queueRequest: ", ex);
        } finally {
            m_Lock.unlock();
        }
    }
}
