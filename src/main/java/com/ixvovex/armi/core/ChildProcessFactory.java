/*
 * Starts child processes and pairs each one with a slave that registers with an in-process master
 * object. On the first createProcess, startupMaster activates a MasterImpl, registers it under the
 * configured name and starts a TCP listen service. ProcessStarter then launches the OS process
 * with the listen URI, the master name and a new UUID in its environment, and createProcess waits
 * on the master for the slave with that id to register. onChildProcessClose and terminate reverse
 * these steps. m_Lock guards master setup and teardown, while the master's own lock is held around
 * each start and each registration or unregistration wait.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IChildProcess;
import com.ixvovex.armi.IChildProcessFactory;
import com.ixvovex.armi.IConnectionService;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObjectRegistrar;
import com.ixvovex.armi.IProcessStartInfo;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.core.generated.SlaveMaster.ISlave;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*package*/ class ChildProcessFactory implements IChildProcessFactory
{
	private static Logger logger = LoggerFactory.getLogger(ChildProcessFactory.class);
	/**
	 * A fair lock, so waiting threads acquire it in arrival order.
	 */
	private final Lock m_Lock = new ReentrantLock(true);
    private ICore m_Core;
    private String m_strMasterName;
    /**
     * Volatile so the unlocked null check in startupMaster sees a master published by another
     * thread.
     */
    private volatile MasterImpl m_Master;
    private IConnectionService  m_Svc;
    private ProcessStarter m_ProcessStarter;

    static /*package*/ class ProcessStarter
    {
        /**
         * Orders names without regard to case: "Path" and "PATH" compare as 0, so the TreeMap
         * keeps them as one key, and "ab" sorts before "abc" because the length difference decides
         * when the shared prefix matches.
         */
        private static final class NameComparator implements Comparator<String>
        {
            @Override
            public int compare(String s1, String s2)
            {
            	int n1 = s1.length();
            	int n2 = s2.length();
            	int min = Math.min(n1, n2);
            	for (int i = 0; i < min; i++)
            	{
            		char c1 = s1.charAt(i);
            		char c2 = s2.charAt(i);
            		if (c1 != c2)
            		{
            			c1 = Character.toUpperCase(c1);
            			c2 = Character.toUpperCase(c2);
            			if (c1 != c2)
            			{
            				// Letters are compared after upper-casing, so "a" against "B" gives
            				// 'A' - 'B' = -1.
            				return c1 - c2;
            			}
            		}
            	}
            	return n1 - n2;
            }
        }
        public static boolean isWindows() 
        { 
            String os = System.getProperty("os.name").toLowerCase();
            return (os.indexOf("win") >= 0); 
        }

        Process startNewProcess(IProcessStartInfo processStartInfo, String strMasterURI, String strMasterName, String strProcessId)
    			throws IOException
        {
            logger.trace("startNewProcess()");
			List<String> vectorArguments = new ArrayList<String>();
			// Argument 0 becomes the program to run; createProcess has already checked that at
			// least one argument exists.
			for (int argc = 0; argc < processStartInfo.getNumberOfArguments(); argc++)
			{
				vectorArguments.add(processStartInfo.getArgument(argc));
			}
        	ProcessBuilder pb = new ProcessBuilder(vectorArguments);
        	NameComparator nameComparator = new NameComparator();
        	Map<String, String> env;
        	if (isWindows())
        	{
        		// on Windows, variable names are compared ignoring case, so keep them in a
        		// case-insensitively sorted map
        		env = new TreeMap<String,String>(nameComparator);
        		env.putAll(pb.environment());
        	}
        	else
        	{
        		env = pb.environment();
        	}

        	for (int envc = 0; envc < processStartInfo.getNumberOfEnvVars(); envc++)
        	{
        		String key = processStartInfo.getEnvVarsKey(envc);
        		String val = processStartInfo.getEnvVarsVal(envc);
        		// Modes are Env_Prepend, Env_Set and Env_Append; any other mode is ignored. No
        		// separator is added: prepending "/a:" to PATH "/b" gives "/a:/b". A missing
        		// variable counts as empty.
        		switch (processStartInfo.getEnvVarsMode(envc))
        		{
        		case IProcessStartInfo.Env_Prepend:
        			env.put(key, val + (env.containsKey(key) ? env.get(key) : ""));
        			break;
        		case IProcessStartInfo.Env_Set:
        			env.put(key, val);
        			break;
        		case IProcessStartInfo.Env_Append:
        			env.put(key, (env.containsKey(key) ? env.get(key) : "") + val);
        			break;
        		default:
        			break;
        		}
        	}

        	// These are written after the caller's variables, so they override any same-named
        	// entries from processStartInfo; BaseSlave reads them in the child.
        	env.put(BaseSlave.g_MasterURIEnvVar, strMasterURI);
        	env.put(BaseSlave.g_MasterNameEnvVar, strMasterName);
        	env.put(BaseSlave.g_ProcessIdEnvVar, strProcessId);

        	if (isWindows())
        	{
        		// only in case of Windows, put all env vars from our sorted TreeMap in ProcessBuilder.environment()
        		pb.environment().putAll(env);
        	}

        	// the child's output goes where the master's goes, so no unread pipe can stall it
        	pb.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
        	return pb.start();
        }
    }

    public ChildProcessFactory(ICore core, String strName)
    {
    	m_Core = core;
    	m_strMasterName = strName;
    	m_ProcessStarter = new ProcessStarter();
    }

    public ChildProcessFactory(ICore core, String strName, ProcessStarter ps)
    {
    	m_Core = core;
    	m_strMasterName = strName;
    	m_ProcessStarter = ps;
    }
    
    // IChildProcessFactory

	public IChildProcess createProcess(IProcessStartInfo processStartInfo)
			throws TimeOutException
	{
		if (processStartInfo == null)
		{
			// Both argument checks throw before any master or process is started.
			throw new InvalidUseException("IChildProcessFactory.createProcess: argument 'processStartInfo' should not be null");
		}
		if (processStartInfo.getNumberOfArguments() < 1)
		{
			throw new InvalidUseException("IChildProcessFactory.createProcess: 'processStartInfo.getNumberOfArguments()' should be at least 1");
		}
	
		logger.trace("startProcess('{}')", processStartInfo.getArgument(0));
		//
		// make sure the master is running
		//
		startupMaster();

		//
		// create child
		//
		String strSlaveId = UUID.randomUUID().toString();
		// The random UUID written just above names this child to the master: it is passed in the
		// environment and then awaited by that id.
		ISlave slave = null;
		Process osProcess = null;
		// awaitSlaveRegistered is called with the master's lock held, the same lock
		// onChildProcessClose holds around its unregistration wait.
		m_Master.m_Lock.lock();
		try
		{
			osProcess = m_ProcessStarter.startNewProcess(processStartInfo, m_Svc.getLocalURI(), m_strMasterName, strSlaveId);
			slave = m_Master.awaitSlaveRegistered(strSlaveId, m_Core.getConfig().getSlaveRegisterTimeout());
		}
		catch (IOException | TimeOutException except)
		{
			// A start failure or a late registration leaves slave null, so the method returns
			// null rather than throwing.
			logger.error("unable to start process: {}", except);
		}
		finally
		{
			m_Master.m_Lock.unlock();
		}
		
		IChildProcess pc = null;
		if (slave != null)
		{
			logger.trace("created slave('{}')", strSlaveId);
			pc = new ChildProcess(m_Core, this, osProcess, slave, strSlaveId);
		}
		else
		{
			// A process that started but did not register in time is destroyed, so no unregistered
			// child keeps running.
			if (osProcess != null)
			{
				osProcess.destroy();
			}
			logger.trace("could not create slave '{}'", strSlaveId);
		}
		return pc;
	}

	void terminate()
	{
		logger.trace("terminate()");
		m_Lock.lock();
		try
		{
			// Every step checks for null, so calling terminate before any createProcess, or a
			// second time, finds nothing to close. The listen service closes first, then the
			// master is unregistered and deactivated, then the core is cleared.
			if (m_Svc != null)
			{
				m_Svc.close();
				m_Svc = null;
			}
			
			if (m_Master != null)
			{
				IObjectRegistrar objectRegistrar = m_Core.getObjectRegistrar();
				objectRegistrar.unregisterObject(m_strMasterName);

				m_Master.deactivate();
				m_Master = null;
			}
			
			if (m_Core != null)
			{
				m_Core = null;
			}
		}
		finally
		{
			m_Lock.unlock();
		}
	}

	private void startupMaster()
	{
		logger.trace("startupMaster()");
		// The unlocked check skips locking once the master exists; the second check under m_Lock
		// stops two concurrent first calls from creating two masters.
		if (m_Master == null)
		{
			m_Lock.lock();
			try
			{
				if (m_Master == null)
				{
	    			logger.trace("creating new master");
					MasterImpl masta = new MasterImpl();
					m_Core.activate(masta);
		    		IObjectRegistrar objectRegistrar = m_Core.getObjectRegistrar();
		    		objectRegistrar.registerObject(m_strMasterName, masta);
					// This service's local URI is what createProcess passes to children as the
					// master URI.
					m_Svc = m_Core.startListenService("tcp://localhost/");
					if (masta == null || m_Svc == null)
					{
						throw new InternalException("unable to create/register master server");
					}
					// Assigned only after activation, registration and the listen service have all
					// succeeded, so threads passing the unlocked check see a fully set-up master.
					m_Master = masta;
				}
			}
			finally
			{
				m_Lock.unlock();
			}
		}
	}

	void onChildProcessClose(ChildProcess childProcess)
			throws TimeOutException
	{
    	logger.trace("onChildProcessClose( '{}' )", childProcess.getId());
		m_Master.m_Lock.lock();
		try
		{
			// terminate wakes the child's waiting run, which then unregisters; the master waits
			// for that up to the unregister timeout.
			childProcess.getSlave().terminate();
			m_Master.awaitSlaveUnregistered(childProcess.getId(), m_Core.getConfig().getSlaveUnregisterTimeout());
		}
		finally
		{
			m_Master.m_Lock.unlock();
		}
	}

}
