package com.ixvovex.armi;

/**
 * Creates a child process from start info and may fail with TimeOutException.
 */
public interface IChildProcessFactory {

	/**
	 * Launch a slave process using the information provided in the startInfo parameter.
	 */
	IChildProcess createProcess(IProcessStartInfo startInfo) throws TimeOutException;

}
