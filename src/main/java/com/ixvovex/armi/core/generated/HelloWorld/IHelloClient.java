/*
 * Declares the calls a hello client answers, plus a Factory that wraps an IRemoteObject in a
 * HelloClientStub. createInstance wraps without checking. create also calls getVersion on the new
 * stub and returns it only when the reply equals generatedVersion.
 */
package com.ixvovex.armi.core.generated.HelloWorld;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

/**
 * Remote interface of the hello client, with a factory that creates stubs for it.
 */
public interface IHelloClient extends IObject {
    @Override
    public void heartbeat() throws TimeOutException, UserException;

    public String getVersion() throws TimeOutException, UserException;

    /**
     * Unlike IHelloServer.hello, this hello returns void and declares no checked exceptions.
     */
    void hello(
        String name);

    class Factory implements IRemoteObjectFactory {
        private static Factory instance = null;

        @Override
        public IHelloClient createInstance(IRemoteObject ro) {
            if (ro == null) return null;
            return new HelloClientStub(ro);
        }

        /**
         * A null ro returns null without any remote call. Any other reply string throws a version
         * mismatch error, and a UserException or TimeOutException from getVersion is wrapped as
         * the cause.
         */
        public IHelloClient create(IRemoteObject ro) throws VersionMismatchException {
            if (ro == null) return null;
            HelloClientStub stub = new HelloClientStub(ro);
            try {
                if (stub.getVersion().equals(generatedVersion())) {
                    return stub;
                }
            }
            catch (UserException ex) {
                throw new VersionMismatchException("IHelloClient: unable to determine version", ex); 
            }
            catch (TimeOutException ex) {
                throw new VersionMismatchException("IHelloClient: unable to determine version", ex); 
            }      
            throw new VersionMismatchException("IHelloClient: version mismatch");
        }

        public String generatedVersion() {
            return "c74c0707d9e3d61737ddc001f1266a0cfc6a544c";
        }

        /**
         * Creates one shared factory on first use; HelloServerSkeleton.yellNotify passes it to
         * extractObject to decode client references.
         */
        public static Factory getInstance() {
            if (instance == null) instance = new Factory();
            return instance;
        }
    }
}
