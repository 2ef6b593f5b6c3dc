/*
 * Master-side handle for one started child process, built by ChildProcessFactory once the child's
 * slave has registered. getObjectRegister resolves the object register at the remote URI of the
 * connection behind the slave stub and caches it. close has the factory terminate the slave and
 * wait for it to unregister, then waits a bounded time for the OS process to exit and drops the
 * cached register.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IChildProcess;
import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObjectRegister;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.core.generated.SlaveMaster.ISlave;
import com.ixvovex.armi.core.generated.SlaveMaster.SlaveStub;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*package*/ class ChildProcess implements IChildProcess
{
	private static Logger logger = LoggerFactory.getLogger(ChildProcess.class);
	ICore m_Core;
	ChildProcessFactory m_Factory;
	Process m_osProcess;
	ISlave m_Slave;
	String m_strSlaveId;
	IObjectRegister m_ObjectRegister = null;

	public ChildProcess(ICore core, ChildProcessFactory factory,
			Process osProcess, ISlave slave, String strSlaveId)
	{
		m_Core = core;
		m_Factory = factory;
		m_osProcess = osProcess;
		m_Slave = slave;
		m_strSlaveId = strSlaveId;
	}

	// IChildProcess
	
	public IObjectRegister getObjectRegister()
			throws TimeOutException
	{
    	// Resolved on first use and cached; close resets it, so a later call resolves it again.
    	// The cast throws ClassCastException if m_Slave is not a SlaveStub.
    	if (m_ObjectRegister == null)
    	{
			SlaveStub slaveStub = (SlaveStub) m_Slave;
			IRemoteObject remoteObject = slaveStub.getRemoteObject();
			IConnection cnx = remoteObject.getConnection();
			m_ObjectRegister = m_Core.getRemoteObjectRegister(cnx.getRemoteURI());
    	}
		return m_ObjectRegister;
	}

	public void close()
			throws TimeOutException
	{
    	logger.trace("close");
		m_Factory.onChildProcessClose(this);
		// The child still awaits the answer to its unregisterSlave, so wait for it to end.
		try
		{
			// waitFor returns when the process exits or the timeout passes, and its result is not
			// checked, so close returns either way.
			m_osProcess.waitFor(m_Core.getConfig().getSlaveUnregisterTimeout(), TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex)
		{
			logger.warn("interrupted while waiting for the child process to end");
		}
		m_ObjectRegister = null;
	}
	
	String getId()
	{
		return m_strSlaveId;
	}

	ISlave getSlave()
	{
		return m_Slave;
	}

}
