/*
 * Client-side proxy that turns each IMaster call into a request on an IRemoteObject. Each contract
 * method defines a local BaseCompletionHandler to read the reply and creates a request keyed by
 * the method's MasterIds entry. It writes the arguments into an input scope with the packet
 * inserter and calls execute, and the handler's complete callback reads results from the matching
 * output scope. Identity comes from the wrapped remote object, and two stubs match only when both
 * are MasterStubs over the same remote target.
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

public class MasterStub implements IMaster {

  @Override
  public void heartbeat() throws UserException, TimeOutException {
    class Result extends BaseCompletionHandler {
      @Override
      public void complete(IPacketExtractor pe) {
        pe.enterScope(MasterIds.Method.heartbeat.OutArg.Names);
        pe.leaveScope();
      }
    }
    Result r = new Result();
    IRemoteRequest rr = remoteObject.createRequest(MasterIds.Method.Info.heartbeat,r);
    IPacketInserter pi = rr.getPacketInserter();
    pi.enterScope(MasterIds.Method.heartbeat.InArg.Names);
    pi.leaveScope();
    rr.execute();
  }

  @Override
  public String getVersion() throws UserException, TimeOutException {
    class Result extends BaseCompletionHandler {
      String returnValue;
      @Override
      public void complete(IPacketExtractor pe) {
        pe.enterScope(MasterIds.Method.getVersion.OutArg.Names);
        returnValue = pe.extractString(MasterIds.Method.getVersion.OutArg.ID.returnValue,null);
        pe.leaveScope();
      }
    }
    Result r = new Result();
    IRemoteRequest rr = remoteObject.createRequest(MasterIds.Method.Info.getVersion,r);
    IPacketInserter pi = rr.getPacketInserter();
    pi.enterScope(MasterIds.Method.getVersion.InArg.Names);
    pi.leaveScope();
    rr.execute();
    // returnValue is set only inside complete, so if execute returns without the handler having
    // run, the field's default null is returned.
    return r.returnValue;
  }

  @Override
  public void registerSlave(ISlave slave, String slaveId)
      throws UserException, TimeOutException {
    class Result extends BaseCompletionHandler {
      @Override
      public void complete(IPacketExtractor pe) {
        pe.enterScope(MasterIds.Method.registerSlave.OutArg.Names);
        pe.leaveScope();
      }
    }
    Result r = new Result();
    IRemoteRequest rr = remoteObject.createRequest(MasterIds.Method.Info.registerSlave,r);
    IPacketInserter pi = rr.getPacketInserter();
    pi.enterScope(MasterIds.Method.registerSlave.InArg.Names);
    // Arguments are written by their MasterIds field ids between enterScope and leaveScope: the
    // slave through insertObject and the id through insertString.
    pi.insertObject(MasterIds.Method.registerSlave.InArg.ID.slave,slave);
    pi.insertString(MasterIds.Method.registerSlave.InArg.ID.slaveId,slaveId);
    pi.leaveScope();
    rr.execute();
  }

  @Override
  public void unregisterSlave(String slaveId)
      throws UserException, TimeOutException {
    class Result extends BaseCompletionHandler {
      @Override
      public void complete(IPacketExtractor pe) {
        pe.enterScope(MasterIds.Method.unregisterSlave.OutArg.Names);
        pe.leaveScope();
      }
    }
    Result r = new Result();
    IRemoteRequest rr = remoteObject.createRequest(MasterIds.Method.Info.unregisterSlave,r);
    IPacketInserter pi = rr.getPacketInserter();
    pi.enterScope(MasterIds.Method.unregisterSlave.InArg.Names);
    pi.insertString(MasterIds.Method.unregisterSlave.InArg.ID.slaveId,slaveId);
    pi.leaveScope();
    rr.execute();
  }

  /**
   * Package-private, so code outside the package obtains stubs through IMaster.Factory.
   */
  MasterStub(IRemoteObject remoteObject) {
    this.remoteObject = remoteObject;
  }

  public IRemoteObject getRemoteObject() {
    return remoteObject;
  }

  @Override
  public int getLocalObjectId() {
    return remoteObject.getLocalObjectId();
  }

  @Override
  public boolean refersToSameObject(IObject otherObject) {
    try {
      // Any IObject that is not a MasterStub, such as a LoggedMaster or MasterSingleton around the
      // same target, fails the cast and compares as different.
      MasterStub otherStub = (MasterStub)otherObject;
      return remoteObject.refersToSame(otherStub.remoteObject);
    }
    catch (ClassCastException castException) {
      return false;
    }
  }

  IRemoteObject remoteObject;
}
