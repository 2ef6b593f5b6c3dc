/*
 * Decorates an IHelloServer so that heartbeat, getVersion, hello and yell are each recorded as one
 * event from the given IEventLogger, while the wrapped server does the work. Arguments are added
 * as INPUT entries before the call and a return value as an OUTPUT entry after it. UserException,
 * TimeOutException or RuntimeException is added as an error and rethrown as the same object. The
 * finally block finishes the event on every exit path, so each started event is closed once.
 * getLocalObjectId and refersToSameObject are forwarded unlogged.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;

@SuppressWarnings("all")
public class LoggedHelloServer implements IHelloServer {
  IHelloServer actualHelloServer;
  IEventLogger logger;
  
  public LoggedHelloServer(final IHelloServer actualHelloServer, final IEventLogger logger) {
    this.actualHelloServer = actualHelloServer;
    this.logger = logger;
  }
  
  @Override
  public int getLocalObjectId() {
    return actualHelloServer.getLocalObjectId();
  }
  
  @Override
  public boolean refersToSameObject(final com.ixvovex.armi.IObject otherObject) {
    return actualHelloServer.refersToSameObject(otherObject);
  }
  
  public void heartbeat() throws com.ixvovex.armi.UserException, com.ixvovex.armi.TimeOutException {
    final ILogEvent ev = logger.startEvent("heartbeat");
    try {
      actualHelloServer.heartbeat();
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
      final String returnValue = actualHelloServer.getVersion();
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
  public String hello(final String name) throws com.ixvovex.armi.UserException, com.ixvovex.armi.TimeOutException {
    final ILogEvent ev = logger.startEvent("hello");
    // The name is logged before the call so the event carries it even when the call throws.
    ev.addString(ILogEvent.Direction.INPUT, "name", name);
    try {
      final String returnValue = actualHelloServer.hello(name);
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
  public void yell(final String name, final IHelloClient client) throws com.ixvovex.armi.ConnectionException {
    final ILogEvent ev = logger.startEvent("yell");
    ev.addString(ILogEvent.Direction.INPUT, "name", name);
    // The client is logged through addObject, as an object reference rather than a string.
    ev.addObject(ILogEvent.Direction.INPUT, "client", client);
    try {
      actualHelloServer.yell(name, client);
    } catch (final RuntimeException ex) {
      ev.addError(ex);
      throw ex;
    } finally {
      ev.finish();
    }
  }
}
