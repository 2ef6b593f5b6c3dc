/*
 * Client-side proxy for HelloClient that turns each call into a request on the IRemoteObject it
 * wraps. heartbeat and getVersion pass a completion handler, so their requests run synchronously
 * through execute and read the reply in that handler. hello passes none, which makes a
 * fire-and-forget notify sent with execute_async. Arguments are written inside the same InArg
 * scope names that the skeleton reads.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.BaseCompletionHandler;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class HelloClientStub implements IHelloClient
{
    IRemoteObject remoteObject;

    /**
     * Invokes "heartbeat" on the remote object and waits for its completion.
     *
     * @throws UserException
     */
    @Override public void heartbeat() throws UserException, TimeOutException
    {
        // A local handler for each call; complete receives the reply's extractor and opens and
        // closes the out-scope to match what the skeleton wrote.
        class Result extends BaseCompletionHandler
        {
            @Override public void complete(IPacketExtractor pe)
            {
                pe.enterScope(HelloClientIds.Method.heartbeat.OutArg.Names);
                //Nothing to add
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(HelloClientIds.Method.Info.heartbeat,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(HelloClientIds.Method.heartbeat.InArg.Names);
        //Nothing to add
        pi.leaveScope();
        // UserException and TimeOutException from execute propagate to the caller unchanged.
        rr.execute();
    }

    /**
     * Invokes "getVersion" on the remote object and returns its result.
     *
     * @throws UserException
     */
    @Override public String getVersion() throws UserException, TimeOutException
    {
        class Result extends BaseCompletionHandler
        {
            /**
             * Set by complete from slot 0 of the reply; getVersion returns it after execute.
             */
            String returnValue;
            @Override public void complete(IPacketExtractor pe)
            {
                pe.enterScope(HelloClientIds.Method.getVersion.OutArg.Names);
                returnValue = pe.extractString(HelloClientIds.Method.getVersion.OutArg.ID.returnValue,null);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(HelloClientIds.Method.Info.getVersion,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(HelloClientIds.Method.getVersion.InArg.Names);
        //Nothing to add
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    /**
     * Sends "hello" to the remote object without waiting for a response.
     *
     * @param name
     */
    @Override public void hello(String name)
    {
        // hello declares no checked exceptions, so the TimeOutException that createRequest may
        // throw is caught and dropped.
        try
        {
            // A null completion handler is what selects the one-way notify request.
            IRemoteRequest rr = remoteObject.createRequest(HelloClientIds.Method.Info.hello,null);
            IPacketInserter pi = rr.getPacketInserter();
            pi.enterScope(HelloClientIds.Method.hello.InArg.Names);
            pi.insertString(HelloClientIds.Method.hello.InArg.ID.name,name);
            pi.leaveScope();
            rr.execute_async();
        }
        catch (TimeOutException e)
        {}
    }

    public IRemoteObject getRemoteObject() { return remoteObject; }

    HelloClientStub(IRemoteObject remoteObject)
    {
        this.remoteObject = remoteObject;
    }

    @Override public int getLocalObjectId()
    {
        return remoteObject.getLocalObjectId();
    }
    @Override public boolean refersToSameObject( IObject otherObject )
    {
        try
        {
            // Any object that is not a HelloClientStub fails the cast and yields false; two stubs
            // match when refersToSame on their remote objects agrees.
            HelloClientStub otherStub = (HelloClientStub) otherObject;
            return remoteObject.refersToSame(otherStub.remoteObject);
        }
        catch ( ClassCastException castException )
        {
            return false;
        }
    }
}
