/*
 * Runs calls over TLS, and over a TCP transport that is handed to the core from outside.
 * makeKeyStore writes a PKCS12 store with the running JDK's keytool and points the javax.net.ssl
 * key and trust store properties at it for the whole class. forgetKeyStore clears these properties
 * afterwards, so later test classes do not inherit them. registeredTransportServesAndCalls
 * disables the core's own TCP and registers a net4j TCP transport driven by a reactor it starts
 * itself.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;
import com.ixvovex.net4j.ISocketReactor;
import com.ixvovex.net4j.Net;
import com.ixvovex.net4j.NetConfig;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Calls over TLS, and a transport registered by the caller.
 */
public class TransportTest extends ArmiTestBase {

    @TempDir
    static Path keys;

    /**
     * A self-signed key for localhost, made with the JDK's keytool, serves as key and trust store.
     */
    @BeforeAll
    static void makeKeyStore() throws Exception {
        String store = keys.resolve("keys.p12").toString();
        // keytool comes from java.home, so it belongs to the JVM running the test; store and key
        // share one password, as the single keyStorePassword property must open both.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "armi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret1", "-keypass", "secret1")
                .inheritIO().start();
        // Exit code 0 means the store was written; inheritIO puts keytool's output in the test
        // log.
        assertEquals(0, keytool.waitFor());
        // The same file serves as key and trust store, so each side trusts the self-signed
        // certificate the other presents.
        for (String kind : new String[] { "keyStore", "trustStore" }) {
            System.setProperty("javax.net.ssl." + kind, store);
            System.setProperty("javax.net.ssl." + kind + "Password", "secret1");
        }
    }

    @AfterAll
    static void forgetKeyStore() {
        for (String kind : new String[] { "keyStore", "trustStore" }) {
            System.clearProperty("javax.net.ssl." + kind);
            System.clearProperty("javax.net.ssl." + kind + "Password");
        }
    }

    @Test
    void callsOverSsl() throws Exception {
        ICore server = core();
        HelloServer hello = new HelloServer();
        server.activate(hello);
        // The listen URI names no port; the local URI checked next carries one and keeps the name
        // localhost rather than an address.
        IConnectionService service = server.startListenService("ssl://localhost/");
        assertTrue(service.getLocalURI().startsWith("ssl://localhost:"));
        ICore client = core();
        HelloClient callback = new HelloClient();
        client.activate(callback);

        // object2uri on the ssl service gives an ssl URI for hello, which the client resolves and
        // the generated factory wraps in a stub.
        IHelloServer stub = IHelloServer.Factory.getInstance().create(client.uri2object(service.object2uri(hello)));
        assertEquals("Hello s", stub.hello("s"));
        // yell passes the client's activated callback, so the server must call back to the client
        // over TLS as well.
        stub.yell("s", callback);
        assertEquals("s!", callback.next());
    }

    @Test
    void registeredTransportServesAndCalls() throws Exception {
        // With TCP disallowed, the core refuses a tcp listen service with InvalidUseException
        // until a tcp transport is registered.
        ICore server = core(config -> config.setTCPAllowed(false));
        HelloServer hello = new HelloServer();
        server.activate(hello);
        server.getObjectRegistrar().registerObject("hello", hello);
        assertThrows(InvalidUseException.class, () -> server.startListenService("tcp://localhost/"));

        ISocketReactor reactor = Net.createSocketReactor();
        reactor.startProcessing();
        try {
            // Once a transport from net4j is registered, the same tcp listen succeeds, and the
            // server can also call out through it to another core.
            server.registerTransportProtocol(Net.createTCPTransportProtocol(reactor, new NetConfig()));
            String uri = server.startListenService("tcp://localhost/").getLocalURI();
            assertEquals("Hello r", lookup(core(), uri).hello("r"));
            String other = serve(core(), new HelloServer());
            assertEquals("Hello o", lookup(server, other).hello("o"));
        } finally {
            // The core is shut down while the reactor still runs; stopProcessing then stops its
            // thread and closes the sockets still registered.
            server.shutdown();
            reactor.stopProcessing();
        }
    }
}
