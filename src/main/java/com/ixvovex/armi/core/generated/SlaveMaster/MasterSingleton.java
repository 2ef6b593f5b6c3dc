/*
 * Presents a named remote Master as a local IMaster: it looks the master up through an
 * IRemoteObjectProvider on first use and caches the version-checked stub. Each contract call runs
 * on the cached stub. On a ConnectionException or TimeOutException it drops the cache, fetches and
 * version-checks a fresh stub, and repeats the call once, letting a second failure reach the
 * caller. Identity queries swallow any exception and answer 0 or false.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class MasterSingleton implements IMaster {

  public MasterSingleton(String name, IRemoteObjectProvider provider) {
    this.name = name;
    this.provider = provider;
  }

  public IMaster retrieveStub() throws InvalidUseException, TimeOutException {
    return retrieveStub(false);
  }

  public IMaster resetRetrieveStub()
      throws InvalidUseException, TimeOutException {
    return retrieveStub(true);
  }

  /**
   * Synchronized so concurrent callers share one lookup. With bReset the cached stub is cleared
   * before retrieving, so if provider.retrieve or create throws, the cache stays null and the next
   * call repeats the lookup.
   */
  private synchronized IMaster retrieveStub(boolean bReset)
      throws InvalidUseException, TimeOutException {
    if (stub == null || bReset) {
      stub = null;
      IRemoteObject ro = provider.retrieve(name);
      stub = IMaster.Factory.getInstance().create(ro);
    }
    return stub;
  }

  @Override
  public int getLocalObjectId() {
    try {
      return retrieveStub().getLocalObjectId();
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  public boolean refersToSameObject(IObject otherObject) {
    try {
      return retrieveStub().refersToSameObject(otherObject);
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void heartbeat() throws UserException, TimeOutException {
    try {
      retrieveStub().heartbeat();
    } catch (ConnectionException ex) {
      // The retry runs outside the try, so a failure on the refreshed stub propagates. A
      // UserException is never retried.
      resetRetrieveStub().heartbeat();
    } catch (TimeOutException ex) {
      resetRetrieveStub().heartbeat();
    }
  }

  @Override
  public String getVersion() throws UserException, TimeOutException {
    try {
      return retrieveStub().getVersion();
    } catch (ConnectionException ex) {
      return resetRetrieveStub().getVersion();
    } catch (TimeOutException ex) {
      return resetRetrieveStub().getVersion();
    }
  }

  @Override
  public void registerSlave(ISlave slave, String slaveId)
      throws UserException, TimeOutException {
    try {
      retrieveStub().registerSlave(slave,slaveId);
    } catch (ConnectionException ex) {
      resetRetrieveStub().registerSlave(slave,slaveId);
    } catch (TimeOutException ex) {
      resetRetrieveStub().registerSlave(slave,slaveId);
    }
  }

  @Override
  public void unregisterSlave(String slaveId) throws UserException, TimeOutException {
    try {
      retrieveStub().unregisterSlave(slaveId);
    } catch (ConnectionException ex) {
      resetRetrieveStub().unregisterSlave(slaveId);
    } catch (TimeOutException ex) {
      resetRetrieveStub().unregisterSlave(slaveId);
    }
  }

  private final String name;
  private final IRemoteObjectProvider provider;
  private IMaster stub;
}
