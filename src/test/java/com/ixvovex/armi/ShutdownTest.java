/*
 * Checks that shutting down a core ends its connections and refuses later work, and that a
 * flushing shutdown first delivers calls already queued. Both tests build a server core and a
 * client core through the base class helpers and make one call to prove the link works. They then
 * shut the server down and watch the effects from the client side.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.InternalException;
import com.ixvovex.armi.core.generated.HelloWorld.HelloServerStub;
import com.ixvovex.armi.core.generated.HelloWorld.IHelloClient;
import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Shutdown.
 */
public class ShutdownTest extends ArmiTestBase {

    @Test
    void shutdownClosesConnectionsAndRefusesLaterCalls() throws Exception {
        // a core also starts where its version file cannot be found
        Thread thread = Thread.currentThread();
        // A loader whose parent is the bootstrap loader sees only JDK classes and resources, so
        // nothing on the class path can be found through the context loader while core() runs.
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new ClassLoader(null) { });
        ICore server;
        try {
            server = core();
        } finally {
            // Restored in finally, so the thread gets its usual loader back even when core()
            // throws.
            thread.setContextClassLoader(loader);
        }
        String uri = serve(server, new HelloServer());
        ICore client = core();
        IHelloServer stub = lookup(client, uri);
        assertEquals("Hello a", stub.hello("a"));

        server.shutdown();
        IRemoteObject ro = ((HelloServerStub) stub).getRemoteObject();
        // The connection closes on its own schedule after shutdown, so the test waits for the
        // stub's connection to report closed before expecting the call to fail.
        await(() -> !ro.getConnection().isOpen());
        assertThrows(ConnectionException.class, () -> stub.hello("b"));
        assertThrows(InternalException.class, () -> server.activate(new HelloServer()));
    }

    @Test
    void flushAndShutdownSendsQueuedPacketsFirst() throws Exception {
        // Both cores get a socket buffer of 4096, so ten 100000-character arguments cannot pass at
        // once and data is still queued when flushAndShutdown runs.
        ICore server = core(config -> config.setSocketBufferSize(4096));
        HelloServer hello = new HelloServer();
        String uri = serve(server, hello);
        ICore client = core(config -> config.setSocketBufferSize(4096));
        HelloClient callback = new HelloClient();
        client.activate(callback);
        // The yell call hands the client's callback to the server, which keeps it as
        // hello.lastClient for the loop below.
        lookup(client, uri).yell("first", callback);
        assertEquals("first!", callback.next());

        IHelloClient remoteClient = hello.lastClient;
        String big = "x".repeat(100000);
        for (int i = 0; i < 10; i++) {
            remoteClient.hello(big);
        }
        server.flushAndShutdown();
        // Each of the ten big strings must arrive whole and in order, although the shutdown was
        // started after they were queued.
        for (int i = 0; i < 10; i++) {
            assertTrue(big.equals(callback.next()), "callback " + i);
        }
    }
}
