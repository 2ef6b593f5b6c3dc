/*
 * Wraps another IHelloClient and records each call to heartbeat, getVersion and hello as a log
 * event from the given IEventLogger. The event is started under the method's name, and inputs and
 * the return value are attached to it. Any caught exception is added as an error and rethrown
 * unchanged, and the event is always finished in a finally block. Object-identity calls go
 * straight to the wrapped client without logging.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;

@SuppressWarnings("all")
public class LoggedHelloClient implements IHelloClient {
  IHelloClient actualHelloClient;
  IEventLogger logger;
  
  public LoggedHelloClient(final IHelloClient actualHelloClient, final IEventLogger logger) {
    this.actualHelloClient = actualHelloClient;
    this.logger = logger;
  }
  
  @Override
  public int getLocalObjectId() {
    return actualHelloClient.getLocalObjectId();
  }
  
  @Override
  public boolean refersToSameObject(final com.ixvovex.armi.IObject otherObject) {
    return actualHelloClient.refersToSameObject(otherObject);
  }
  
  public void heartbeat() throws com.ixvovex.armi.UserException, com.ixvovex.armi.TimeOutException {
    final ILogEvent ev = logger.startEvent("heartbeat");
    try {
      actualHelloClient.heartbeat();
    } catch (final com.ixvovex.armi.UserException ex) {
      ev.addError(ex);
      throw ex;
    } catch (final com.ixvovex.armi.TimeOutException ex) {
      ev.addError(ex);
      throw ex;
    } catch (final RuntimeException ex) {
      ev.addError(ex);
      throw ex;
    } finally {
      ev.finish();
    }
  }
  public String getVersion() throws com.ixvovex.armi.UserException, com.ixvovex.armi.TimeOutException {
    final ILogEvent ev = logger.startEvent("getVersion");
    try {
      final String returnValue = actualHelloClient.getVersion();
      // The return value is logged only on success; if the call throws, the event holds just the
      // error.
      ev.addString(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
      return returnValue;
    } catch (final com.ixvovex.armi.UserException ex) {
      ev.addError(ex);
      throw ex;
    } catch (final com.ixvovex.armi.TimeOutException ex) {
      ev.addError(ex);
      throw ex;
    } catch (final RuntimeException ex) {
      ev.addError(ex);
      throw ex;
    } finally {
      ev.finish();
    }
  }
  public void hello(final String name) throws com.ixvovex.armi.ConnectionException {
    final ILogEvent ev = logger.startEvent("hello");
    ev.addString(ILogEvent.Direction.INPUT, "name", name);
    try {
      actualHelloClient.hello(name);
    } catch (final RuntimeException ex) {
      ev.addError(ex);
      throw ex;
    } finally {
      ev.finish();
    }
  }
}
