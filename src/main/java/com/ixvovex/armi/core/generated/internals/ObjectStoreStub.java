/*
 * Client-side proxy that turns object-store calls into remote requests on one shared remoteObject.
 * Each call creates a request with a local Result handler, writes its input arguments between
 * enterScope and leaveScope, then runs execute. The handler's complete method reads output
 * arguments from the reply into its own field, and the call returns that field once execute
 * returns. Identity and equality checks go to the wrapped remote object.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.BaseCompletionHandler;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class ObjectStoreStub implements IObjectStore
{
    public void heartbeat() throws UserException,TimeOutException
    {
        // Local handler per call; heartbeat has no outputs, so complete only opens and closes the
        // out-arg scope to consume the reply.
        class Result extends BaseCompletionHandler
        {
            public void complete(IPacketExtractor pe)
            {
                pe.enterScope(ObjectStoreIds.Method.heartbeat.OutArg.Names);
                pe.leaveScope();
            }
        }

        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(ObjectStoreIds.Method.Info.heartbeat,r);
        IPacketInserter pi = rr.getPacketInserter();
        // Enter and leave are paired even with no inputs, so the request still carries an empty
        // argument scope.
        pi.enterScope(ObjectStoreIds.Method.heartbeat.InArg.Names);

        pi.leaveScope();
        rr.execute();
    }

    public String getVersion() throws UserException,TimeOutException
    {
        class Result extends BaseCompletionHandler
        {
            /**
             * Stays null unless complete runs and stores the extracted string.
             */
            String returnValue;

            public void complete(IPacketExtractor pe)
            {
                pe.enterScope(ObjectStoreIds.Method.getVersion.OutArg.Names);
                // The version is read from out-arg slot 0.
                returnValue = pe.extractString(0, null);

                pe.leaveScope();
            }
        }

        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(ObjectStoreIds.Method.Info.getVersion,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(ObjectStoreIds.Method.getVersion.InArg.Names);

        pi.leaveScope();
        rr.execute();
        // Reads the handler's field only after execute, since complete is what fills it.
        return r.returnValue;
    }

    public int getObjectId(String objectName) throws UserException,TimeOutException
    {
        class Result extends BaseCompletionHandler
        {
            /**
             * An int field defaults to 0 if complete never assigns it.
             */
            int returnValue;

            public void complete(IPacketExtractor pe)
            {
                pe.enterScope(ObjectStoreIds.Method.getObjectId.OutArg.Names);
                returnValue = pe.extractInt(0, null);

                pe.leaveScope();
            }
        }

        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(ObjectStoreIds.Method.Info.getObjectId,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(ObjectStoreIds.Method.getObjectId.InArg.Names);
        // objectName is written to in-arg slot 0, the only input of this call.
        pi.insertString(0,objectName);

        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    /**
     * One remote handle serves every request this stub makes.
     */
    IRemoteObject remoteObject;
    ObjectStoreStub(IRemoteObject remoteObject) { this.remoteObject = remoteObject; }

    public IRemoteObject getRemoteObject() { return remoteObject; }

    public int getLocalObjectId() { return remoteObject.getLocalObjectId(); }

    /**
     * Two stubs match when their remote handles refer to the same object; any object that is not
     * an ObjectStoreStub gives false through the caught cast failure.
     */
    public boolean refersToSameObject(IObject otherObject)
    {
        try
        {
            ObjectStoreStub otherStub = (ObjectStoreStub) otherObject;
            return remoteObject.refersToSame(otherStub.remoteObject);
        }
        catch(java.lang.ClassCastException castException)
        {
            return false;
        }
    }
}
