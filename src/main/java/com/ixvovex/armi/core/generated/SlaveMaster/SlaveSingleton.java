package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * Client-side handle for the slave registered under name. The stub is fetched lazily, cached, and
 * rebuilt once after a connection failure or a time-out.
 */
public class SlaveSingleton implements ISlave
{
    public SlaveSingleton(String name, IRemoteObjectProvider provider)
    {
        this.name = name;
        this.provider = provider;
    }

    public ISlave retrieveStub() throws InvalidUseException, TimeOutException
    {
        return retrieveStub(false);
    }

    public ISlave resetRetrieveStub() throws InvalidUseException, TimeOutException
    {
        return retrieveStub(true);
    }

    /**
     * Synchronized so concurrent callers share one stub and a reset cannot interleave with another
     * retrieval.
     */
    private synchronized ISlave retrieveStub(boolean bReset) throws InvalidUseException, TimeOutException
    {
        if (this.stub == null || bReset)
        {
            // Cleared first so that if retrieve or create throws, the next call fetches again
            // instead of reusing the old stub.
            stub = null;
            IRemoteObject ro = provider.retrieve(name);
            stub = ISlave.Factory.getInstance().create(ro);
        }
        return this.stub;
    }

    /** Allow checking to obtain the remote object id of the remote object */
    public int getLocalObjectId()
    {
        try
        {
            return retrieveStub().getLocalObjectId();
        }
        catch (Exception ex)
        {
            // Any failure, including not reaching the provider, is reported as 0 rather than
            // thrown.
            return 0;
        }
    }

    /** Returns true if one IObject reference equals another IObject reference. */
    @Override
	public boolean refersToSameObject(IObject otherObject)
    {
        try
        {
            return retrieveStub().refersToSameObject(otherObject);
        }
        catch (Exception ex)
        {
            // A failure to reach the slave is reported as "not the same object".
            return false;
        }
    }

    /**
     * Sends a heartbeat to the slave. This can be used to keep the connection open or check whether slave exists.
     * Exceptions: ConnectionException, UserException
     */
    @Override
	public void heartbeat() throws UserException, TimeOutException
    {
        try
        {
            retrieveStub().heartbeat();
        }
        catch (ConnectionException ex)
        {
            // Exactly one retry with a freshly retrieved stub; a failure on the retry propagates
            // to the caller.
            resetRetrieveStub().heartbeat();
        }
        catch (TimeOutException ex)
        {
            resetRetrieveStub().heartbeat();
        }
    }

    /**
     * Retrieves the version number of the slave. This is the version number of the currently compiled code.
     * Exceptions: ConnectionException, UserException
     */
    @Override
	public String getVersion() throws UserException, TimeOutException
    {
        try
        {
            return retrieveStub().getVersion();
        }
        catch (ConnectionException ex)
        {
            // Same single retry as heartbeat.
            return resetRetrieveStub().getVersion();
        }
        catch (TimeOutException ex)
        {
            return resetRetrieveStub().getVersion();
        }
    }

    /** Asks slave to terminate */
    @Override
	public void terminate() throws ConnectionException
    {
        try
        {
            retrieveStub().terminate();
        }
        catch (ConnectionException conEx)
        {
            // since slave has terminated, this may not or may be picked up as connection exception. In fact, by the
            // time we receive the request, we should already have terminated. So just try again and if it fails again
            // we can obviously assume the slave already terminated and we just ignore the error.
            try
            {
                // Only a time-out on this retry is swallowed.
                resetRetrieveStub().terminate();
            }
            catch (TimeOutException ex)
            {
                // on purpose
            }
        }
        catch (TimeOutException ex)
        {
            // on purpose
        }
    }

    private final String name;
    private final IRemoteObjectProvider provider;
    private ISlave stub;
}
