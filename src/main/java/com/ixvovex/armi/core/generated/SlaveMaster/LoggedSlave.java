/*
 * Decorates an ISlave so that heartbeat, getVersion and terminate each open a logger event named
 * after the method and forward to the wrapped slave. Any caught exception is attached to the event
 * and rethrown, and the event is finished in a finally block. Identity queries pass straight
 * through unlogged.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class LoggedSlave implements ISlave {
  ISlave actualSlave;
  IEventLogger logger;

  public LoggedSlave(ISlave actualSlave, IEventLogger logger) {
    this.actualSlave = actualSlave;
    this.logger = logger;
  }

  @Override
  public int getLocalObjectId() {
    return actualSlave.getLocalObjectId();
  }

  @Override
  public boolean refersToSameObject(IObject otherObject) {
    return actualSlave.refersToSameObject(otherObject);
  }

  @Override
  public void heartbeat() throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("heartbeat");
    try {
      actualSlave.heartbeat();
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
  public String getVersion() throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("getVersion");
    try {
      String returnValue = actualSlave.getVersion();
      // The return value is recorded as OUTPUT only after the delegated call succeeds.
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
  public void terminate() throws ConnectionException {
    ILogEvent ev = logger.startEvent("terminate");
    try {
      actualSlave.terminate();
    } catch (RuntimeException e) {
      ev.addError(e);
      throw e;
    } finally {
      ev.finish();
    }
  }
}
