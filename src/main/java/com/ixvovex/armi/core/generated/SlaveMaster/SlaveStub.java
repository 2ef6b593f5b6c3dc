/*
 * Client-side proxy for the slave interface that turns each call into a request on an
 * IRemoteObject. Each method creates a request for its method descriptor, writes the in-argument
 * scope through the request's packet inserter, and executes it. heartbeat and getVersion pass a
 * local completion handler whose complete method reads the out-argument scope, and getVersion
 * returns the string that handler stored. terminate is sent with execute_async and no handler, and
 * a TimeOutException from it is dropped.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.BaseCompletionHandler;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class SlaveStub implements ISlave
{

    IRemoteObject remoteObject;

    public void heartbeat() throws UserException, TimeOutException
    {
        // Local handler only consumes the empty out-argument scope; heartbeat returns nothing.
        class Result extends BaseCompletionHandler
        {

            public void complete(IPacketExtractor pe)
            {
                pe.enterScope(SlaveIds.Method.heartbeat.OutArg.Names);
                pe.leaveScope();
            }
        }
        Result r = new Result();

        IRemoteRequest rr = remoteObject.createRequest(SlaveIds.Method.Info.heartbeat, r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(SlaveIds.Method.heartbeat.InArg.Names);
        pi.leaveScope();
        // Synchronous execution; declared UserException and TimeOutException propagate to the
        // caller.
        rr.execute();
    }
    public String getVersion() throws UserException, TimeOutException
    {
        class Result extends BaseCompletionHandler
        {

            /**
             * Stays null unless complete runs before getVersion reads it.
             */
            String returnValue;

            public void complete(IPacketExtractor pe)
            {
                pe.enterScope(SlaveIds.Method.getVersion.OutArg.Names);
                // Index 0 matches the skeleton's insertString(0, returnValue).
                returnValue =  pe.extractString(0,null);
                pe.leaveScope();
            }
        }
        Result r = new Result();

        IRemoteRequest rr = remoteObject.createRequest(SlaveIds.Method.Info.getVersion, r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(SlaveIds.Method.getVersion.InArg.Names);
        pi.leaveScope();
        rr.execute();
        // Read after execute returns, so the reply must have been delivered to complete by then.
        return r.returnValue;
    }
    /**
     * Fire-and-forget: no completion handler, async execution, and a timeout is silently ignored,
     * so callers get no signal that the request failed.
     */
    public void terminate()
    {
        try
        {
            IRemoteRequest rr = remoteObject.createRequest(SlaveIds.Method.Info.terminate, null);
            IPacketInserter pi = rr.getPacketInserter();
            pi.enterScope(SlaveIds.Method.terminate.InArg.Names);
            pi.leaveScope();
            rr.execute_async();
        }
        catch (TimeOutException e)
        {
        }
    }
    /**
     * Package-private, so stubs are created from within this package.
     */
    SlaveStub(IRemoteObject remoteObject)
    {
        this.remoteObject = remoteObject;
    }

    public IRemoteObject getRemoteObject()
    {
        return this.remoteObject;
    }

    public int getLocalObjectId()
    {
        // Delegates to the wrapped remote object rather than holding its own id.
        return remoteObject.getLocalObjectId();
    }

    public boolean refersToSameObject(IObject otherObject)
    {
        // An object that is not a SlaveStub is caught as ClassCastException and yields false;
        // otherwise the remote objects decide via refersToSame.
        try
        {
            SlaveStub otherStub = (SlaveStub)otherObject;
            return remoteObject.refersToSame(otherStub.remoteObject);
        }
        catch (ClassCastException castException)
        {
            return false;
        }
    }
}
