package com.ixvovex.armi.core;

import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.IHeartbeatMonitorCallback;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.InvalidUseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One worker thread polls every monitor. m_vectorHeartbeatMonitor is kept sorted earliest-expiry
 * first under m_Lock, and run() sleeps until the head expires or a signal arrives.
 */
class HeartBeatMonitorThread implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(HeartBeatMonitorThread.class);
    private final Lock m_Lock = new ReentrantLock();
    private final Condition m_Cond = m_Lock.newCondition();

    private IConfig m_Config;
    private Thread m_Thread;
    private boolean m_bKeepRunning;
    private boolean m_bIsRunning;
    List<HeartBeatMonitor> m_vectorHeartbeatMonitor;

    HeartBeatMonitorThread(IConfig config) {
        m_Config = config;
        m_vectorHeartbeatMonitor = new ArrayList<HeartBeatMonitor>();
    }

    /**
     * startMonitoring start monitoring all registered objects for aliveness
     */
    void startMonitoring() {
        logger.trace("startMonitoring");
        m_Lock.lock();
        try {
            // A second call while running does nothing.
            if(m_bKeepRunning) return; //already running
            m_bKeepRunning = true;
            // The thread is started under the lock. It cannot set m_bIsRunning until this method
            // releases the lock in its wait, so the reset and sort below finish before the thread
            // reads the list.
            m_Thread = new Thread(this);
            m_Thread.setName("HeartBeatMonitorThread[" + m_Thread.getId() + "]");
            m_Thread.start();

            // reset all entries for a snappy start.
            if (m_vectorHeartbeatMonitor.size() > 0) {
                // Retained monitors restart at now plus their own poll delay.
                Date now = new Date(System.currentTimeMillis());
                for(HeartBeatMonitor hm : m_vectorHeartbeatMonitor) {
                    hm.reset(now);
                }
                Collections.sort(m_vectorHeartbeatMonitor);
            }
            // wait for thread to be stable
            while(!m_bIsRunning) m_Cond.awaitUninterruptibly();
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * stopMonitoring stop the monitoring
     */
    void stopMonitoring() {
        stopMonitoring(false);
    }
    /**
     * With bRetainMonitors true the list survives, so a later startMonitoring resumes polling
     * those monitors after resetting them.
     */
    void stopMonitoring(boolean bRetainMonitors) {
        logger.trace("stopMonitoring({})", bRetainMonitors);
        m_Lock.lock();
        try {
            if(m_bIsRunning) {
                m_bKeepRunning = false;
                m_Cond.signal(); // give waiting thread a kick in its teeth
                while(m_bIsRunning) m_Cond.awaitUninterruptibly();
            }
        } finally {
            m_Lock.unlock();
        }
        // The join happens outside the lock because run() must still reacquire and release m_Lock
        // before it can finish.
        if(m_Thread!=null) {
            try {
                m_Thread.join();
            } catch(InterruptedException e) {
                // nothing we can do here
            }
            m_Thread = null;
        }
        if(!bRetainMonitors) {
            m_Lock.lock();
            try {
                m_vectorHeartbeatMonitor.clear();
            } finally {
                m_Lock.unlock();
            }
        }
    }

    /**
     * addMonitor add a new heartbeat monitor using the configured poll delay
     * @param theObject object being monitored
     * @param remoteObject remote object (proxy) to send the heartbeat to
     * @param hmcb callback to invoke with the monitoring results
     * @return the monitor
     */
    HeartBeatMonitor addMonitor(IObject theObject, IRemoteObject remoteObject, IHeartbeatMonitorCallback hmcb) {
        // The poll delay here comes from the config. The invoke timeout always comes from the
        // config.
        return addMonitor(theObject, remoteObject, hmcb, m_Config.getHeartbeatPollDelay());
    }

    HeartBeatMonitor addMonitor(IObject theObject, IRemoteObject remoteObject, IHeartbeatMonitorCallback hmcb, int nMsPollDelay) {
        logger.trace("addMonitor()");
        if(theObject==null) throw new InvalidUseException("HeartbeatMonitorThread::addMonitor: argument 'theObject' cannot be null");
        if(hmcb==null) throw new InvalidUseException("HeartbeatMonitorThread::addMonitor: argument 'hmcb' cannot be null");
        int nMsInvokeTimeout = m_Config.getHeartbeatInvokeTimeout();
        HeartBeatMonitor newMonitor = new HeartBeatMonitor(this, theObject, remoteObject, hmcb, nMsPollDelay, nMsInvokeTimeout);
        // after adding a new monitor its expiry time is reset to 'now + interval'
        Date now = new Date(System.currentTimeMillis());
        // This recomputes the expiry the constructor set, using a fresh now.
        newMonitor.reset(now);
        m_Lock.lock();
        try {
            m_vectorHeartbeatMonitor.add(newMonitor);
            // The whole list is re-sorted on every add, so index 0 is always the earliest expiry.
            Collections.sort(m_vectorHeartbeatMonitor);
            m_Cond.signal(); // wake up thread, which may wait for a first monitor
        } finally {
            m_Lock.unlock();
        }
        return newMonitor;
    }

    void remove(HeartBeatMonitor hm) {
        logger.trace("remove");
        m_Lock.lock();
        try {
            // Matches by reference. A monitor that is no longer listed is a no-op and sends no
            // signal.
            int q = -1;
            for(int i = 0; i < m_vectorHeartbeatMonitor.size(); i++) {
                if(m_vectorHeartbeatMonitor.get(i) == hm) {
                    q = i;
                    break;
                }
            }
            if(q!=-1) {
                m_vectorHeartbeatMonitor.remove(q);
                // Wakes run() so it recomputes its wait against the new head or the now-empty
                // list.
                m_Cond.signal(); // wake up thread
            }
        } finally {
            m_Lock.unlock();
        }
    }

    public void run() {
        m_Lock.lock();
        try {
            // startMonitoring sees this only after this thread releases the lock by waiting or
            // unlocking.
            m_bIsRunning = true; // let startMonitoring() know that we are running
            m_Cond.signal();

            do {
                if(m_vectorHeartbeatMonitor.isEmpty()) {
                    m_Cond.awaitUninterruptibly();
                } else {
                    try {
                        Date first = m_vectorHeartbeatMonitor.get(0).nextExpiryTime();
                        logger.trace("awaiting {}", first);
                        // A wake-up can come from a signal or from the deadline. Either way, only
                        // entries already expired are processed below.
                        m_Cond.awaitUntil(first);
                    } catch(InterruptedException irex) {
                        // do nothing
                    }
                    logger.trace("examining {} monitors", m_vectorHeartbeatMonitor.size());

                    // now that we're back, check who has expired.
                    // we have to do this here as otherwise we're in trouble at shutdown.

                    if(m_bKeepRunning && (m_vectorHeartbeatMonitor.size() > 0)) {
                        // examine all monitors in the vector - for the monitors with expired ticks process them and
                        // reset the tick time to the future value
                        Date now = new Date(System.currentTimeMillis());

                        List<HeartBeatMonitor> vectorToCheck = new ArrayList<HeartBeatMonitor>();
                        // Because the list is sorted, the scan stops at the first unexpired entry.
                        // An expiry equal to now is not before now and waits another round.
                        for(int index = 0; index < m_vectorHeartbeatMonitor.size() && m_vectorHeartbeatMonitor.get(index).nextExpiryTime().before(now);++index) {
                            vectorToCheck.add(m_vectorHeartbeatMonitor.get(index));
                        }
                        // check all monitors that were expired
                        if(vectorToCheck.size() > 0) {
                            // reset() must be called from locked context
                            for(HeartBeatMonitor hm : vectorToCheck) {
                                // Expiries are advanced before unlocking, so the next wait targets
                                // the following deadline however long the checks take.
                                hm.reset(now);
                            }
                            // re-arrange all monitors so that the ones with earliest expiry times get to the front
                            Collections.sort(m_vectorHeartbeatMonitor);
                            try {
                                // Released during the remote calls so add, remove, stop and cancel
                                // are not blocked. This also keeps the monitor-then-thread lock
                                // order from cancel. The finally reacquires the lock because the
                                // loop condition is read under it.
                                m_Lock.unlock();
                                checkMonitors(vectorToCheck);
                            } finally {
                                m_Lock.lock();
                            }
                        }
                    }
                }
            } while(m_bKeepRunning);
            // Tells stopMonitoring that the loop has exited.
            m_bIsRunning = false;
            m_Cond.signal(); // one last word
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Runs without m_Lock. Each execute takes its own monitor's lock, and remove takes m_Lock per
     * call.
     */
    private void checkMonitors(List<HeartBeatMonitor> vectorMonitor) {
        logger.trace("checkMonitors");
        // not keep locked please
        for (HeartBeatMonitor hm : vectorMonitor) {
            if(!hm.execute()) {
                // we no longer need to pamper the monitor
                remove(hm); // acquires lock again
            }
        }
    }

}
