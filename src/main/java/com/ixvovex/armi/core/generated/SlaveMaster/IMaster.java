/*
 * Declares the remote Master contract (heartbeat, a version query, and registering or
 * unregistering a Slave under a string id), plus a Factory that wraps an IRemoteObject in a
 * MasterStub. The factory offers two ways to wrap: a plain wrap, and a checked wrap that first
 * asks the remote side for its version and rejects a mismatch.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

public interface IMaster extends IObject {

  @Override
  void heartbeat() throws TimeOutException, UserException;

  String getVersion() throws TimeOutException, UserException;

  void registerSlave(ISlave slave, String slaveId)
      throws TimeOutException, UserException;

  void unregisterSlave(String slaveId) throws TimeOutException, UserException;

  // Inner factory
  class Factory implements IRemoteObjectFactory {
    @Override
    public IMaster createInstance(IRemoteObject ro) {
      if (ro == null) {
        return null;
      }
      return new MasterStub(ro);
    }

    /**
     * Makes one remote getVersion call through the new stub and returns the stub only when the
     * answer equals generatedVersion(). A differing answer becomes a VersionMismatchException, and
     * so does a UserException or TimeOutException during the call, wrapped as its cause.
     */
    public IMaster create(IRemoteObject ro) throws VersionMismatchException {
      if (ro == null) {
        return null;
      }
      MasterStub stub = new MasterStub(ro);
      try {
        if (stub.getVersion().equals(generatedVersion())) {
          return stub;
        }
      } catch (UserException e) {
        throw new VersionMismatchException("IMaster: unable to determine version", e);
      } catch (TimeOutException e) {
        throw new VersionMismatchException("IMaster: unable to determine version", e);
      }

      throw new VersionMismatchException("IMaster: version mismatch");
    }

    public String generatedVersion() {
      return "029dc229f73131ecc851176cd2aa0d1334454e23";
    }

    public static Factory getInstance() {
      if (instance == null) {
        instance = new Factory();
      }
      return instance;
    }

    private static Factory instance = null;
  }
}
