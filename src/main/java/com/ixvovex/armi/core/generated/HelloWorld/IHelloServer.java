/*
 * Declares the calls a hello server answers, plus a Factory that wraps an IRemoteObject in a
 * HelloServerStub. createInstance wraps without checking. create makes one getVersion call on the
 * new stub and accepts it only if the reply equals generatedVersion.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

/**
 * Remote interface of the hello server, with a factory that creates stubs for it.
 */
public interface IHelloServer extends IObject {
    @Override
    public void heartbeat() throws TimeOutException, UserException;

    public String getVersion() throws TimeOutException, UserException;

    /**
     * hello returns a value, so the stub waits on a completion handler. yell is void with no
     * checked exceptions, matching the stub's one-way send.
     */
    String hello(
        String name) throws TimeOutException, UserException;

    void yell(
        String name,
        IHelloClient client);

    class Factory implements IRemoteObjectFactory {
        private static Factory instance = null;

        @Override
        public IHelloServer createInstance(IRemoteObject ro) {
            if (ro == null) return null;
            return new HelloServerStub(ro);
        }

        /**
         * A server built on HelloServerSkeleton passes unless its getVersion is overridden, since
         * both return the same string. A null ro returns null. A failed version call is wrapped in
         * VersionMismatchException.
         */
        public IHelloServer create(IRemoteObject ro) throws VersionMismatchException {
            if (ro == null) return null;
            HelloServerStub stub = new HelloServerStub(ro);
            try {
                if (stub.getVersion().equals(generatedVersion())) {
                    return stub;
                }
            }
            catch (UserException ex) {
                throw new VersionMismatchException("IHelloServer: unable to determine version", ex); 
            }
            catch (TimeOutException ex) {
                throw new VersionMismatchException("IHelloServer: unable to determine version", ex); 
            }      
            throw new VersionMismatchException("IHelloServer: version mismatch");
        }

        public String generatedVersion() {
            return "b9981c811ffabd6530bff1031f0ff6e955aa120e";
        }

        /**
         * Created on first call and shared after that.
         */
        public static Factory getInstance() {
            if (instance == null) instance = new Factory();
            return instance;
        }
    }
}
