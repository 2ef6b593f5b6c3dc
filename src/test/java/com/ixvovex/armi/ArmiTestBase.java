/*
 * Base for the integration tests. core() builds an ICore from the standard config with short
 * invocation, connect and heartbeat settings, lets each test override them through a Consumer, and
 * records the core in cores so shutdownCores stops it after the test. serve and lookup put a
 * HelloServer into a listening core and give a second core a typed stub onto it. await polls a
 * condition for up to five seconds. HelloServer and HelloClient are the two ends the tests call:
 * the server's hello fails or stalls for fixed inputs, and yell calls back into a HelloClient,
 * which queues what it receives for next to read.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.InternalException;
import com.ixvovex.armi.core.generated.HelloWorld.HelloClientSkeleton;
import com.ixvovex.armi.core.generated.HelloWorld.HelloServerSkeleton;
import com.ixvovex.armi.core.generated.HelloWorld.IHelloClient;
import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cores with short timeouts on localhost, shut down after each test, and the HelloWorld objects
 * they serve.
 */
public abstract class ArmiTestBase {

    /**
     * Every core built through core(); tests must create cores there so that none outlives its
     * test.
     */
    protected final List<ICore> cores = new ArrayList<>();

    protected ICore core(IResourceResolver resolver, Consumer<IConfig> settings) {
        IConfig config = ARMI.createStandardConfig();
        config.setInvocationTimeout(2000);
        config.setConnectTimeout(2000);
        config.setHeartbeatPollDelay(100);
        config.setHeartbeatInvokeTimeout(500);
        // Applied after the defaults, so a test's settings win; config ->
        // config.setInvocationTimeout(300) changes only that value and keeps the other three set
        // above.
        settings.accept(config);
        ICore core = ARMI.createInstance(resolver, config);
        // Recorded before it is returned, so shutdownCores reaches it even when the test fails
        // right after.
        cores.add(core);
        return core;
    }

    protected ICore core(Consumer<IConfig> settings) {
        return core(ARMI.createDefaultResourceResolver(), settings);
    }

    protected ICore core() {
        return core(config -> { });
    }

    @AfterEach
    void shutdownCores() {
        for (ICore core : cores) {
            try {
                // Each shutdown is cut off after ten seconds, so a hung core fails the test
                // instead of blocking the run. Tests such as HeartbeatTest shut cores down
                // themselves, and an InternalException from shutdown is swallowed so the loop
                // still reaches the remaining cores.
                assertTimeoutPreemptively(Duration.ofSeconds(10), core::shutdown);
            } catch (InternalException alreadyShutDown) {
            }
        }
    }

    /**
     * Activates a HelloServer, registers it as "hello" and serves it on a free localhost port;
     * returns the service's local URI.
     */
    protected static String serve(ICore core, HelloServer server) {
        core.activate(server);
        core.getObjectRegistrar().registerObject("hello", server);
        return core.startListenService("tcp://localhost/").getLocalURI();
    }

    protected static IHelloServer lookup(ICore core, String uri) {
        // Looks up the name serve registered, over a connection the given core opens to uri, and
        // wraps the remote object in a typed stub.
        return IHelloServer.Factory.getInstance().create(core.getRemoteObjectRegister(uri).lookupRemoteObject("hello"));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline five seconds ahead; the condition is checked every 10 ms and the
        // test fails once the deadline passes with it still false.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(10);
        }
    }

    /**
     * hello greets, or throws UserException 42 for "fail", or sleeps past a short timeout for
     * "sleep"; yell calls the client back and keeps it.
     */
    public static class HelloServer extends HelloServerSkeleton {
        public volatile IHelloClient lastClient;

        @Override
        public String hello(String name) throws UserException {
            // name.equals throws on null, so hello needs a non-null name.
            if (name.equals("fail")) {
                throw new UserException(42, "refused \"" + name + "\"");
            }
            if (name.equals("sleep")) {
                try {
                    // One second, longer than the 300 invocation timeout errorsReachTheCaller
                    // sets, so that call times out on the client; an interrupt ends the sleep
                    // early and the greeting is still returned.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
            return "Hello " + name;
        }

        @Override
        public void yell(String name, IHelloClient client) {
            // Stored before the callback, so a test sees that the call arrived even if calling the
            // client fails; volatile because it is written on whatever thread dispatches the call
            // and read by the test thread.
            lastClient = client;
            client.hello(name + "!");
        }
    }

    public static class HelloClient extends HelloClientSkeleton {
        public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public void hello(String name) {
            // The queue is unbounded, so add never blocks the thread delivering the callback.
            received.add(name);
        }

        public String next() throws InterruptedException {
            // Gives null instead of failing when nothing arrives within five seconds, so an
            // assertEquals on the result reports the miss.
            return received.poll(5, TimeUnit.SECONDS);
        }
    }
}
