/*
 * Runs the child-process side of a master/slave pair. The constructor reads the master URI, master
 * name and slave id from an environment map, using empty strings for missing entries. run
 * activates this object, looks up and registers with the master, starts heartbeat monitoring, and
 * blocks until terminate or heartbeatFail releases it. It then cancels monitoring, unregisters and
 * deactivates. terminate, heartbeatFail and awaitTerminate share one lock and condition, and run
 * returns m_ReturnCode as the process result.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IHeartbeatMonitor;
import com.ixvovex.armi.IHeartbeatMonitorCallback;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IObjectRegister;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.ISlaveProcess;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;
import com.ixvovex.armi.core.generated.SlaveMaster.IMaster;
import com.ixvovex.armi.core.generated.SlaveMaster.SlaveSkeleton;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*package*/ class BaseSlave extends SlaveSkeleton implements IHeartbeatMonitorCallback
{
	private static Logger logger = LoggerFactory.getLogger(ChildProcessFactory.class);

	private final Lock m_Lock = new ReentrantLock();
	private final Condition m_Cond = m_Lock.newCondition();
	/**
	 * These three names are set in the child's environment by ChildProcessFactory.ProcessStarter
	 * and read back in this constructor.
	 */
	static final String g_MasterURIEnvVar = "PDT_MASTER_URI";
	static final String g_MasterNameEnvVar = "PDT_MASTER_NAME";
	static final String g_ProcessIdEnvVar = "PDT_PROCID";

	String m_strMasterURI;
	String m_strMasterName;
	String m_strSlaveId;
	ICore m_Core;
	ISlaveProcess m_SlaveProcess;
	IHeartbeatMonitor m_HeartbeatMonitor;
	/**
	 * Guarded by m_Lock; awaitTerminate loops until it is true.
	 */
	boolean m_bTerminate = false;
	boolean m_bHeartbeatFailed = false;
	/**
	 * Stays 0 on a clean run. It becomes -2 when the master lookup returns null or a heartbeat
	 * fails, -4 when registerSlave throws, and -3 for the exceptions caught around the whole of
	 * run.
	 */
	int m_ReturnCode = 0;

	BaseSlave(Engine core, ISlaveProcess slaveProcess, Map<String, String> env)
	{
		m_Core = core;
		m_SlaveProcess = slaveProcess;
		m_strMasterURI = env.containsKey(g_MasterURIEnvVar) ? env.get(g_MasterURIEnvVar) : "";
		m_strMasterName = env.containsKey(g_MasterNameEnvVar) ? env.get(g_MasterNameEnvVar) : "";
		m_strSlaveId = env.containsKey(g_ProcessIdEnvVar) ? env.get(g_ProcessIdEnvVar) : "";
	}
	
	// ISlave
	
    public void terminate()
    {
		// This is the ISlave call the master makes; setting the flag under the lock and signalling
		// releases awaitTerminate inside run.
		m_Lock.lock();
		try
		{
	    	m_bTerminate = true;
			m_Cond.signalAll();
		}
		finally
		{
			m_Lock.unlock();
		}
    }

	// IHeartbeatMonitorCallback

    public void heartbeatSuccess(IObject theObject)
    {
    	logger.trace("heartbeatSuccess");
    	m_SlaveProcess.onMasterHeartbeat();
    }
    public boolean heartbeatFail(IObject theObject)
    {
		m_Lock.lock();
		try
		{
	    	m_SlaveProcess.onMasterHeartbeatFail();
	    	m_bTerminate = true; // cannot recover from this
	    	m_bHeartbeatFailed = true; // to prevent unregister attempt
	    	// Uses the same code as a failed master lookup; run returns it after the wait ends,
	    	// since cleanup is skipped.
	    	m_ReturnCode = -2;
			m_Cond.signalAll();
		}
		finally
		{
			m_Lock.unlock();
		}
		return false;
    }
    public void heartbeatCancelled(IObject theObject)
    {
    	logger.trace("heartbeatCancelled");
    }

    // SLAVE SERVER
    
    int run()
    {
    	try
    	{
    		// The slave must be activated before the master is looked up, and it stays active
    		// until deactivate in the finally below.
    		m_Core.activate(this);
    		logger.trace("requesting object '{}' @ '{}'", m_strMasterName, m_strMasterURI);
    		IObjectRegister remoteRegister = m_Core.getRemoteObjectRegister(m_strMasterURI);
    		// A null result takes the else branch with code -2, skipping registration, but
    		// deactivate in the finally block still runs.
    		IRemoteObject obj = remoteRegister.lookupRemoteObject(m_strMasterName);
    		if (obj != null)
    		{
    			logger.trace("narrowing down the MasterStub");
    			IMaster master = IMaster.Factory.getInstance().create(obj);
    			m_SlaveProcess.onActivateServices(m_Core);
    			// Cleared only after registerSlave returns. Either caught exception leaves it true
    			// with code -4, so the heartbeat, the wait and unregistration are all skipped,
    			// while onDeactivateServices still runs.
    			boolean bRegisterFailed = true;
    			try
    			{
    				logger.trace("registering with master");
	    			master.registerSlave(this, m_strSlaveId);
	    			bRegisterFailed = false;
    			}
    			catch (TimeOutException toe)
    			{
    				logger.error("run: ", toe);
    				m_ReturnCode = -4;
    				bRegisterFailed = true;
    			}
    			catch (UserException ue)
    			{
    				logger.error("run: ", ue);
    				m_ReturnCode = -4;
    				bRegisterFailed = true;
    			}
    			
    			if (!bRegisterFailed)
    			{
    				logger.trace("setting up heartbeat monitoring");
    				// This object is passed as the monitor's callback; monitoring must start
    				// before the wait, because a heartbeat failure is one of the two things that
    				// end it.
    				m_HeartbeatMonitor = m_Core.addHeartbeatMonitor(master, obj, this);
    				logger.trace("awaiting termination signal");
    				awaitTerminate();
    			}
    			
    			// Cancels and unregisters only when registration worked and heartbeats never
    			// failed; after heartbeatFail both steps are skipped.
    			if (!m_bHeartbeatFailed && !bRegisterFailed)
    			{
    				logger.trace("terminating heartbeat monitoring");
    				m_HeartbeatMonitor.cancel();
    				logger.trace("unregistering with master");
    				master.unregisterSlave(m_strSlaveId);
    			}
    			// Runs for both registration outcomes, pairing with onActivateServices above.
    			m_SlaveProcess.onDeactivateServices(m_Core);
    			master = null;
    		}
    		else
    		{
    			logger.error("error: unable to retrieve master with name '{}'", m_strMasterName);
    			m_ReturnCode = -2;
    		}
    	}
    	catch (VersionMismatchException toe)
    	{
    		logger.error("run: ", toe);
    		m_ReturnCode = -3;
    	}
    	catch (TimeOutException toe)
    	{
    		logger.error("run: ", toe);
    		m_ReturnCode = -3;
    	}
    	catch (UserException ue)
    	{
    		logger.error("run: ", ue);
    		m_ReturnCode = -3;
    	}
    	finally
    	{
    		// Pairs with activate at the top of the try block and runs on the lookup-failure and
    		// exception paths too.
    		m_Core.deactivate(this);
    	}
    	
    	return m_ReturnCode;
    }

    private void awaitTerminate()
    {
		m_Lock.lock();
		try
		{
			// Interrupts do not end this wait, only the flag set by terminate or heartbeatFail
			// does; if the flag is already set, the loop returns at once.
			while (!m_bTerminate)
			{
				m_Cond.awaitUninterruptibly();
			}
		}
		finally
		{
			m_Lock.unlock();
		}
    }
}
