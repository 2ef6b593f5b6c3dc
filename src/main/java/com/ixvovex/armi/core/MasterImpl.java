/*
 * Tracks slave processes that register with the master by id, letting one thread wait for a slave
 * to appear or disappear within a timeout. Both maps are shared state guarded by m_Lock, and every
 * change signals m_Cond so waiters re-check. When a registration wait times out, the id is marked
 * in the timed-out map, so a registerSlave arriving later is refused instead of being stored. The
 * await methods wait on m_Cond without locking, so their callers must already hold m_Lock.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.core.generated.SlaveMaster.ISlave;
import com.ixvovex.armi.core.generated.SlaveMaster.MasterSkeleton;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MasterImpl extends MasterSkeleton {
    private static Logger logger = LoggerFactory.getLogger(MasterImpl.class);

    /**
     * Package-visible so callers of the await methods can hold it; Condition waits are only
     * allowed while this lock is held.
     */
    final Lock m_Lock = new ReentrantLock(true);
    private final Condition m_Cond = m_Lock.newCondition();
    private Map<String, ISlave> m_mapId2Slave;
    // temporary map used to cache timed out slave id's when awaitSlaveRegistered() times out
    // then the information is used by the registerSlave() to return an error to the child
    private Map<String, Boolean> m_mapId2TimedOutSlaveIds;

    MasterImpl() {
        m_mapId2Slave = new HashMap<String, ISlave> ();
        m_mapId2TimedOutSlaveIds = new HashMap<String, Boolean> ();
    }


    ISlave awaitSlaveRegistered(String strSlaveId, int slaveRegisterTimeout) throws TimeOutException {
        logger.trace("awaitSlaveRegistered( '{}', {})", strSlaveId, slaveRegisterTimeout);
        // The deadline is absolute: with a 5000 ms timeout started at time t, every re-wait after
        // an unrelated wakeup still ends at t+5000.
        Date expire = new Date(System.currentTimeMillis() + slaveRegisterTimeout);
        try {
            while(!m_mapId2Slave.containsKey(strSlaveId)) {
                // awaitUntil returns false once the deadline passes, ending the loop; the map is
                // checked once more below.
                if(!m_Cond.awaitUntil(expire)) break;
            }
        } catch(InterruptedException ex) {
            logger.error("InterruptedException : {} ", ex);
        }
        ISlave slave = m_mapId2Slave.get(strSlaveId);
        if(slave == null) {
            if(m_mapId2TimedOutSlaveIds.containsKey(strSlaveId)) {
                logger.warn("awaitSlaveRegistered: id '{}' already in timed-out map ", strSlaveId);
            }
            // Marks the id so a late registration is rejected with an error instead of being kept
            // with no one waiting for it.
            m_mapId2TimedOutSlaveIds.put(strSlaveId, true);
            throw new TimeOutException("timeout while waiting for child process to register");

        }
        return slave;
    }

    public void registerSlave(ISlave slave, String slaveId) throws TimeOutException, UserException {
        logger.trace("registerSlave( ..., '{}' )", slaveId);
        m_Lock.lock();
        try {
            // A registration whose waiter already gave up is rejected once and the mark cleared,
            // so a later retry with that id can succeed.
            if((m_mapId2TimedOutSlaveIds.containsKey(slaveId))) {
                // the other side has already indicated that it has timed out.
                // so remove from time out registry
                m_mapId2TimedOutSlaveIds.remove(slaveId);
                throw new InternalException("wait for slave registration was abandoned");
            }
            // Duplicate ids are refused so an already registered slave is never silently replaced.
            if(m_mapId2Slave.containsKey(slaveId)) {
                String strMessage = "registerSlave: duplicate id '"+slaveId+"' found";
                logger.error(strMessage);
                throw new InternalException(strMessage);
            }
            m_mapId2Slave.put(slaveId, slave);
            // signalAll because several threads may be waiting on different ids over the same
            // condition.
            m_Cond.signalAll();
        } finally {
            m_Lock.unlock();
        }
    }

    @Override
    public void unregisterSlave(String slaveId) throws TimeOutException, UserException {
        logger.trace("unregisterSlave( '{}' )", slaveId);
        m_Lock.lock();
        try {
            if(m_mapId2Slave.containsKey(slaveId)) {
                m_mapId2Slave.remove(slaveId);
            } else {
                logger.warn("unregisterSlave: slave with id '{}' was not found", slaveId);
            }
            // Signals even when the id was missing; waiters re-check their own id anyway.
            m_Cond.signalAll();
        } finally {
            m_Lock.unlock();
        }
    }

    void awaitSlaveUnregistered(String strSlaveId, int slaveUnregisterTimeout) throws TimeOutException {
        logger.trace("awaitSlaveUnregistered( '{}', {})", strSlaveId, slaveUnregisterTimeout);
        // Mirrors awaitSlaveRegistered, but leaves no timed-out mark, so a late unregister is
        // still accepted.
        Date expire = new Date(System.currentTimeMillis() + slaveUnregisterTimeout);
        try {
            while(m_mapId2Slave.containsKey(strSlaveId)) {
                if(!m_Cond.awaitUntil(expire)) break;
            }
        } catch(InterruptedException ex) {
            logger.error("InterruptedException : {} ", ex);
        }
        // Throws only if the id is still present after the deadline or an interrupt.
        if(m_mapId2Slave.containsKey(strSlaveId)) {
            throw new TimeOutException("timeout while waiting for child process to unregister");
        }
    }

}
