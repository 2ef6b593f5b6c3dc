/*
 * Lazily resolves a named remote object through the provider, wraps it in an IHelloServer stub
 * from IHelloServer.Factory, and forwards every IHelloServer call to that cached stub. The stub is
 * the only shared mutable state, and it is read and replaced only inside the synchronized
 * retrieveStub(boolean), so concurrent callers see one stub at a time. Remote calls that fail with
 * ConnectionException or TimeOutException are retried once on a freshly resolved stub. A second
 * failure reaches the caller, except in yell, where timeouts are dropped.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;

/**
 * HelloServerSingleton.
 */
@SuppressWarnings("all")
public class HelloServerSingleton
    implements IHelloServer {
  /**
   * Cached stub; null until the first retrieval succeeds, or after a reset whose retrieval failed.
   */
  private IHelloServer stub;
  private final String name;
  private final IRemoteObjectProvider provider;

  public HelloServerSingleton(final String name,
                              final IRemoteObjectProvider provider) {
    this.name = name;
    this.provider = provider;
  }

  public IHelloServer retrieveStub() throws com.ixvovex.armi.InvalidUseException, com.ixvovex.armi.TimeOutException {
    return retrieveStub(false);
  }

  public IHelloServer resetRetrieveStub() throws com.ixvovex.armi.InvalidUseException, com.ixvovex.armi.TimeOutException {
    return retrieveStub(true);
  }

  private synchronized IHelloServer retrieveStub(final boolean bReset) throws com.ixvovex.armi.InvalidUseException, com.ixvovex.armi.TimeOutException {
    // bReset forces a new lookup even when a stub is cached, which is how the retry paths discard
    // a stub that just failed.
    if (stub == null || bReset) {
      // Clearing first means that if retrieve or create throws, the failed stub is not kept and
      // the next call looks the name up again.
      stub = null;
      final IRemoteObject ro = provider.retrieve(name);
      stub = IHelloServer.Factory.getInstance().create(ro);
    }

    return stub;
  }

  @Override
  public int getLocalObjectId() {
    try {
      return retrieveStub().getLocalObjectId();
    }
    catch (final Exception ex) {
      // Any failure, including failure to resolve the stub, is reported as id 0 instead of an
      // exception.
      return 0;
    }    
  }

  @Override
  public boolean refersToSameObject(final com.ixvovex.armi.IObject otherObject) {
    try {
      return retrieveStub().refersToSameObject(otherObject);
    }
    catch (final Exception ex) {
      return false;
    }
  }

  
  @Override
  public void heartbeat() throws com.ixvovex.armi.UserException, com.ixvovex.armi.TimeOutException {
    try {
      retrieveStub().heartbeat();
    }
    catch (final com.ixvovex.armi.ConnectionException ex) {
      // try once again
      resetRetrieveStub().heartbeat();
    }
    catch (final com.ixvovex.armi.TimeOutException ex) {
      // try once again
      resetRetrieveStub().heartbeat();
    }
    
  }
  @Override
  public String getVersion() throws com.ixvovex.armi.UserException, com.ixvovex.armi.TimeOutException {
    try {
      return retrieveStub().getVersion();
    }
    catch (final com.ixvovex.armi.ConnectionException ex) {
      // try once again
      return resetRetrieveStub().getVersion();
    }
    catch (final com.ixvovex.armi.TimeOutException ex) {
      // try once again
      return resetRetrieveStub().getVersion();
    }
    
  }
  @Override
  public String hello(final String name) throws com.ixvovex.armi.UserException, com.ixvovex.armi.TimeOutException {
    try {
      return retrieveStub().hello(name);
    }
    catch (final com.ixvovex.armi.ConnectionException ex) {
      // try once again
      return resetRetrieveStub().hello(name);
    }
    catch (final com.ixvovex.armi.TimeOutException ex) {
      // try once again
      return resetRetrieveStub().hello(name);
    }
    
  }
  @Override
  public void yell(final String name,
                   final com.ixvovex.armi.core.generated.HelloWorld.IHelloClient client) throws com.ixvovex.armi.ConnectionException {
    try {
      // Only ConnectionException triggers a retry here. A ConnectionException from the retry
      // propagates, while a timeout on either attempt is dropped.
      retrieveStub().yell(name, client);
    }
    catch (final com.ixvovex.armi.ConnectionException conEx) {
      // try once again
      try {
        resetRetrieveStub().yell(name, client);
      }
      catch (final com.ixvovex.armi.TimeOutException ex) {
        // IGNORED this is a yell/notification
      }
    }
    catch (final com.ixvovex.armi.TimeOutException ex) {
      // IGNORED this is a yell/notification
    }
  }
  
}
