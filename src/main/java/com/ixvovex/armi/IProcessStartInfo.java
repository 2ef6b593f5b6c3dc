package com.ixvovex.armi;

public interface IProcessStartInfo {

    /** prepend the new environment with the environment you provide to the process. */
    static final int Env_Prepend = 1;
    /** completely overwrite previous environment */
    static final int Env_Set = 2;
    /** append the new environment with the environment you provide to the process. */
    static final int Env_Append = 3;

    /**
     * Arguments are read by index, from 0 to getNumberOfArguments() minus one.
     */
    public int getNumberOfArguments();
    public String getArgument(int nIndex);

    /** specifies if the environment of the eventual process should be merged with that of the current process. */
    public boolean getMergeEnvironment();

    /** returns the number of environment variables */
    public int getNumberOfEnvVars();
    /** returns keys and values for the new environment variables */
    public String getEnvVarsKey(int nIndex);
    public String getEnvVarsVal(int nIndex);
    /**
     * Returns Env_Prepend, Env_Set or Env_Append for the variable at that index.
     */
    public int getEnvVarsMode(int nIndex);

}
