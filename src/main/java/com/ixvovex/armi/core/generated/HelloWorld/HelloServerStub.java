/*
 * Client-side proxy for IHelloServer that turns each call into a request on the wrapped
 * IRemoteObject. Calls that expect a reply create the request with a local completion handler,
 * write their arguments inside the InArg scope, call execute, and return what the handler
 * extracted from the reply. yell instead sends with execute_async and no handler. The argument ids
 * and name lists come from HelloServerIds and must match the ones HelloServerSkeleton reads.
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

/**
 * Client-side stub for IHelloServer.<BR>
 * It is what is returned when invoking Factory.create on the interface.<BR>
 * Each method call is packed into a request and forwarded to the remoteObject.
 */
public class HelloServerStub implements IHelloServer {
    /**
     * Package-private so refersToSameObject can read another stub's reference.
     */
    IRemoteObject remoteObject;

    HelloServerStub(IRemoteObject remoteObject) {
        this.remoteObject = remoteObject;
    }

@Override
    public void heartbeat() throws UserException, TimeOutException {
        // The completion handler's complete receives the reply's extractor; for heartbeat it only
        // enters and leaves the empty OutArg scope.
        class Result extends BaseCompletionHandler {
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(HelloServerIds.Method.heartbeat.OutArg.Names);
                pe.leaveScope();
            }
        }
        
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(HelloServerIds.Method.Info.heartbeat, r);
    
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(HelloServerIds.Method.heartbeat.InArg.Names);
        pi.leaveScope();
        
        rr.execute();
    }

    @Override
    public String getVersion() throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            /**
             * Set only by complete, so it stays null if complete never runs.
             */
            String returnValue;

            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(HelloServerIds.Method.getVersion.OutArg.Names);
                returnValue = pe.extractString(HelloServerIds.Method.getVersion.OutArg.ID.returnValue, null);
                pe.leaveScope();
            }
        }
        
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(HelloServerIds.Method.Info.getVersion, r);
    
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(HelloServerIds.Method.getVersion.InArg.Names);
        pi.leaveScope();
        
        rr.execute();
        // Read right after execute; if complete has not run by then, null is returned.
        return r.returnValue;
    }

    @Override
    public String hello(String name) throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            String returnValue;

            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(HelloServerIds.Method.hello.OutArg.Names);
                returnValue = pe.extractString(HelloServerIds.Method.hello.OutArg.ID.returnValue, null);
                pe.leaveScope();
            }
        }
        
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(HelloServerIds.Method.Info.hello, r);
    
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(HelloServerIds.Method.hello.InArg.Names);
        // name is written at the InArg id that HelloServerSkeleton.helloInvoke reads it from.
        pi.insertString(HelloServerIds.Method.hello.InArg.ID.name, name);
        pi.leaveScope();
        
        rr.execute();
        return r.returnValue;
    }

    @Override
    public void yell(String name, IHelloClient client) {
        try {
            // A null handler means no reply is read for this one-way call.
            IRemoteRequest rr = remoteObject.createRequest(HelloServerIds.Method.Info.yell, null);
        
            IPacketInserter pi = rr.getPacketInserter();
            pi.enterScope(HelloServerIds.Method.yell.InArg.Names);
            pi.insertString(HelloServerIds.Method.yell.InArg.ID.name, name);
            pi.insertObject(HelloServerIds.Method.yell.InArg.ID.client, client);
            pi.leaveScope();
            
            // Uses execute_async rather than execute, matching the skeleton's yellNotify, which
            // writes no reply.
            rr.execute_async();
        }
        catch (TimeOutException e) {
          // One-way notification: timeouts are ignored
        }
    }


    @Override
    public int getLocalObjectId() {
        // A stub has no id of its own and reports its remote reference's local id.
        return remoteObject.getLocalObjectId();
    }

    public IRemoteObject getRemoteObject() {
        return remoteObject;
    }

    @Override
    public boolean refersToSameObject(IObject otherObject) {
        // Any IObject that is not a HelloServerStub, such as a skeleton, fails the cast and yields
        // false.
        try {
            HelloServerStub otherStub = (HelloServerStub) otherObject;
            return remoteObject.refersToSame(otherStub.remoteObject);
        } catch (ClassCastException castException) {
            return false;
        }
    }
}
