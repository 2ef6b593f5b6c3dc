/*
 * Declares a remotely callable store with a heartbeat, a version query and a lookup from object
 * name to integer id. Its nested Factory wraps an IRemoteObject in an ObjectStoreStub.
 * createInstance does this without any check, while create first asks the new stub for its version
 * over the connection and returns the stub only when that version equals generatedVersion.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

public interface IObjectStore extends IObject {
  void heartbeat()                    throws TimeOutException, UserException;
  String getVersion()                 throws TimeOutException, UserException;
  int getObjectId(String objectName)  throws TimeOutException, UserException;

  public static class Factory implements IRemoteObjectFactory {
    static private Factory instance = null;

    public IObjectStore createInstance(IRemoteObject ro) {
      if (ro==null) { return null; }
      return new ObjectStoreStub(ro);
    }
    /**
     * A null remote object yields null. A failed version call, or a version string that differs,
     * raises VersionMismatchException, which keeps the cause when there is one.
     */
    public IObjectStore create(IRemoteObject ro) throws VersionMismatchException {
      if (ro==null) { return null; }
      ObjectStoreStub stub = new ObjectStoreStub(ro);
      try {
        if (stub.getVersion().equals(generatedVersion())) {
          return stub;
        }
      }
      catch (UserException ex) { throw new VersionMismatchException("IObjectStore: unable to determine version", ex); }
      catch (TimeOutException ex){ throw new VersionMismatchException("IObjectStore: unable to determine version", ex); }
      throw new VersionMismatchException("IObjectStore: version mismatch");
    }

    public String generatedVersion() { return "8d77413993898bdbeb43d1e0dd872278438a1ee9"; }
    
    /**
     * The instance is created on the first call, and later calls return that same instance.
     */
    public static Factory getInstance() {
      if (instance==null) {
        instance = new Factory();
      }
      return instance;
    }
  }
}
