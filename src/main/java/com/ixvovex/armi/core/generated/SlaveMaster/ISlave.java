/*
 * Declares the calls a slave answers, plus a Factory that wraps an IRemoteObject in a SlaveStub.
 * createInstance wraps without checking. create accepts the stub only if its getVersion reply
 * equals generatedVersion, and otherwise throws VersionMismatchException.
 */
package com.ixvovex.armi.core.generated.SlaveMaster;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

/**
 * Remote interface of a slave, with a factory that creates stubs for it.
 */
public interface ISlave extends IObject {
    @Override
    public void heartbeat() throws TimeOutException, UserException;

    public String getVersion() throws TimeOutException, UserException;

    /**
     * SlaveIds routes terminate through notify to terminateNotify, so no reply is sent.
     */
    void terminate();

    class Factory implements IRemoteObjectFactory {
        private static Factory instance = null;

        @Override
        public ISlave createInstance(IRemoteObject ro) {
            if (ro == null) return null;
            return new SlaveStub(ro);
        }

        /**
         * A null ro returns null. A mismatched reply, or a UserException or TimeOutException from
         * getVersion, throws VersionMismatchException, keeping the failure as its cause.
         */
        public ISlave create(IRemoteObject ro) throws VersionMismatchException {
            if (ro == null) return null;
            SlaveStub stub = new SlaveStub(ro);
            try {
                if (stub.getVersion().equals(generatedVersion())) {
                    return stub;
                }
            }
            catch (UserException ex) {
                throw new VersionMismatchException("ISlave: unable to determine version", ex); 
            }
            catch (TimeOutException ex) {
                throw new VersionMismatchException("ISlave: unable to determine version", ex); 
            }      
            throw new VersionMismatchException("ISlave: version mismatch");
        }

        public String generatedVersion() {
            return "bf32435467829789d1752ca354bab6815f201f74";
        }

        /**
         * MasterSkeleton.registerSlaveInvoke passes this shared instance to extractObject to
         * decode slave references.
         */
        public static Factory getInstance() {
            if (instance == null) instance = new Factory();
            return instance;
        }
    }
}
