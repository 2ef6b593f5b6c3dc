/*
 * Wraps another IObjectStore so that each of its three remote calls is recorded through an
 * IEventLogger. Each call opens an event named after the method, records inputs before delegating
 * and the return value after it. It adds any UserException, TimeOutException or RuntimeException
 * to the event as an error and rethrows it unchanged. The event is finished in a finally block, so
 * it is closed whether the call returns or throws.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

@SuppressWarnings("all")
public class LoggedObjectStore implements IObjectStore {
  IObjectStore  actualObjectStore;
  IEventLogger  logger;

  public LoggedObjectStore(IObjectStore actualObjectStore, IEventLogger logger) {
    this.actualObjectStore = actualObjectStore;
    this.logger = logger;
  }

  /**
   * Identity queries pass straight through and are not logged.
   */
  public int getLocalObjectId() {
    return actualObjectStore.getLocalObjectId();
  }
  public boolean refersToSameObject(IObject otherObject) {
    return actualObjectStore.refersToSameObject(otherObject);
  }

  public void heartbeat() throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("heartbeat");
    try {
      actualObjectStore.heartbeat();
    }
    catch (UserException ex) {
      ev.addError(ex); throw ex;
    }
    catch (TimeOutException ex) {
      ev.addError(ex); throw ex;
    }
    catch (RuntimeException ex) {
      ev.addError(ex); throw ex;
    }
    finally { ev.finish(); }
  }
  /**
   * returnValue is added only after the call returns, so a failed call leaves an event that holds
   * the error but no output.
   */
  public String getVersion() throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("getVersion");
    try {
      String returnValue = actualObjectStore.getVersion();
      ev.addString(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
      return returnValue;
    }
    catch (UserException ex) {
      ev.addError(ex); throw ex;
    }
    catch (TimeOutException ex) {
      ev.addError(ex); throw ex;
    }
    catch (RuntimeException ex) {
      ev.addError(ex); throw ex;
    }
    finally { ev.finish(); }
  }
  public int getObjectId(String objectName) throws UserException, TimeOutException {
    ILogEvent ev = logger.startEvent("getObjectId");
    // objectName is logged before the try, so it is recorded even when the delegate fails, while
    // the int result is logged only on success.
    ev.addString(ILogEvent.Direction.INPUT, "objectName", objectName);
    try {
      int returnValue = actualObjectStore.getObjectId(objectName);
      ev.addInt(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
      return returnValue;
    }
    catch (UserException ex) {
      ev.addError(ex); throw ex;
    }
    catch (TimeOutException ex) {
      ev.addError(ex); throw ex;
    }
    catch (RuntimeException ex) {
      ev.addError(ex); throw ex;
    }
    finally { ev.finish(); }
  }
}
