/*
 * Stands in for a named remote object store, fetching its stub from an IRemoteObjectProvider on
 * first use and caching it. Each remote method runs on the cached stub. On ConnectionException or
 * TimeOutException it discards the cache, fetches a fresh stub and has it version-checked through
 * IObjectStore.Factory.create. It then retries the call once and lets a second failure propagate.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

@SuppressWarnings("all")
public class ObjectStoreSingleton implements IObjectStore {

  public ObjectStoreSingleton(String name, IRemoteObjectProvider provider) {
    this.name     = name;
    this.provider = provider;
  }
  public IObjectStore retrieveStub() throws InvalidUseException, TimeOutException {
    return retrieveStub(false);
  }
  public IObjectStore resetRetrieveStub() throws InvalidUseException, TimeOutException {
    return retrieveStub(true);
  }



  /**
   * Any failure, whether in getting the stub or in the call itself, is swallowed and gives 0 here
   * and false in refersToSameObject.
   */
  public int getLocalObjectId() {
    try { return retrieveStub().getLocalObjectId(); } catch (Exception ex) { return 0; }
  }
  public boolean refersToSameObject(IObject otherObject) {
    try { return retrieveStub().refersToSameObject(otherObject); } catch (Exception ex) { return false; }
  }
  public void heartbeat() throws UserException, TimeOutException {
    try {
      retrieveStub().heartbeat();
    }
    catch (ConnectionException ex) {
      resetRetrieveStub().heartbeat();
    }
    catch (TimeOutException ex) {
      resetRetrieveStub().heartbeat();
    }
  }
  public String getVersion() throws UserException, TimeOutException {
    try {
      return retrieveStub().getVersion();
    }
    catch (ConnectionException ex) {
      return resetRetrieveStub().getVersion();
    }
    catch (TimeOutException ex) {
      return resetRetrieveStub().getVersion();
    }
  }
  public int getObjectId(String objectName) throws UserException, TimeOutException {
    try {
      return retrieveStub().getObjectId(objectName);
    }
    catch (ConnectionException ex) {
      return resetRetrieveStub().getObjectId(objectName);
    }
    catch (TimeOutException ex) {
      return resetRetrieveStub().getObjectId(objectName);
    }
  }
  
  
  /**
   * Synchronized, so callers take turns at the fetch and a later caller finds the stub already
   * cached. With bReset true the old stub is cleared first, so if retrieval or the version check
   * throws, the cache stays empty and the next call fetches again.
   */
  private synchronized IObjectStore retrieveStub(boolean bReset) throws InvalidUseException, TimeOutException {
    if ((stub==null) || bReset) {
      stub = null;
      IRemoteObject ro = provider.retrieve(name);
      stub = IObjectStore.Factory.getInstance().create(ro);
    }
    return stub;
  }
  private final String               name;
  private final IRemoteObjectProvider provider;
  /**
   * Null until a retrieval succeeds, after a reset whose retrieval throws, or when create returns
   * null for a null remote object.
   */
  private       IObjectStore      stub;
}
