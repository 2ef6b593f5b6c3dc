/*
 * Decorates an IMaster so that each contract call is recorded as an event on an IEventLogger and
 * forwarded unchanged to the wrapped master. Each logged method starts an event named after
 * itself, adds its inputs, and delegates the call. It then adds the return value or the caught
 * error, rethrows that error, and finishes the event in a finally block, so the event is closed on
 * both success and failure. getLocalObjectId and refersToSameObject are forwarded without logging.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class LoggedMaster implements IMaster {
  IMaster actualMaster;
  IEventLogger logger;

  public LoggedMaster(IMaster actualMaster, IEventLogger logger) {
    this.actualMaster = actualMaster;
    this.logger = logger;
  }

  @Override
  public int getLocalObjectId() {
    return actualMaster.getLocalObjectId();
  }

  @Override
  public boolean refersToSameObject(IObject otherObject) {
    return actualMaster.refersToSameObject(otherObject);
  }

  @Override
  public void heartbeat() throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("heartbeat");
    try {
      actualMaster.heartbeat();
    } catch (UserException e) {
      // Checked and runtime exceptions are attached to the event and rethrown as they are, so
      // callers see the same failure as without the decorator. An Error skips addError but still
      // reaches finish through the finally block.
      ev.addError(e);
      throw e;
    } catch (TimeOutException e) {
      ev.addError(e);
      throw e;
    } catch (RuntimeException e) {
      ev.addError(e);
      throw e;
    } finally {
      ev.finish();
    }
  }

  @Override
  public String getVersion() throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("getVersion");
    try {
      String returnValue = actualMaster.getVersion();
      // The output is recorded only on success; on failure the event holds the error instead.
      ev.addString(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
      return returnValue;
    } catch (UserException e) {
      ev.addError(e);
      throw e;
    } catch (TimeOutException e) {
      ev.addError(e);
      throw e;
    } catch (RuntimeException e) {
      ev.addError(e);
      throw e;
    } finally {
      ev.finish();
    }
  }

  @Override
  public void registerSlave(ISlave slave, String slaveId)
      throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("registerSlave");
    // Inputs are logged before the try, so they are recorded even when the delegated call fails.
    ev.addObject(ILogEvent.Direction.INPUT, "slave", slave);
    ev.addString(ILogEvent.Direction.INPUT, "slaveId", slaveId);
    try {
      actualMaster.registerSlave(slave,slaveId);
    } catch (UserException e) {
      ev.addError(e);
      throw e;
    } catch (TimeOutException e) {
      ev.addError(e);
      throw e;
    } catch (RuntimeException e) {
      ev.addError(e);
      throw e;
    } finally {
      ev.finish();
    }
  }

  @Override
  public void unregisterSlave(String slaveId) throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("unregisterSlave");
    ev.addString(ILogEvent.Direction.INPUT, "slaveId", slaveId);
    try {
      actualMaster.unregisterSlave(slaveId);
    } catch (UserException e) {
      ev.addError(e);
      throw e;
    } catch (TimeOutException e) {
      ev.addError(e);
      throw e;
    } catch (RuntimeException e) {
      ev.addError(e);
      throw e;
    } finally {
      ev.finish();
    }
  }
}
