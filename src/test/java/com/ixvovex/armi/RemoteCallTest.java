/*
 * Covers the call path end to end between cores on localhost: an object activated and registered
 * on a server core, a listen service that turns it into a URI, and a client core that turns the
 * URI back into an IRemoteObject wrapped by generated stubs. Each test follows one chain:
 * registrar and listen service bookkeeping, calls over JSON and binary connections, lookup by name
 * through DefaultRemoteObjectProvider and a singleton that recovers from a closed connection, a
 * one-way call that calls the client back, and how user errors, timeouts, unknown objects and
 * methods, unreadable packets and closed connections reach the caller.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.generated.HelloWorld.HelloServerSingleton;
import com.ixvovex.armi.core.generated.HelloWorld.HelloServerStub;
import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Serving objects, calling them, finding them by name, callbacks and errors.
 */
public class RemoteCallTest extends ArmiTestBase {

    @Test
    void servesObjectsThroughListenServices() throws Exception {
        ICore server = core();
        ICore client = core();
        HelloServer hello = new HelloServer();
        server.activate(hello);
        IObjectRegistrar registrar = server.getObjectRegistrar();
        registrar.registerObject("hello", hello);
        // lookupObject gives back the same instance, and null once the name is unregistered.
        assertSame(hello, registrar.lookupObject("hello"));
        registrar.unregisterObject("hello");
        assertNull(registrar.lookupObject("hello"));

        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again before the
        // listen service binds that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        IConnectionService fixed = server.startListenService("tcp://localhost:" + port + "/");
        assertEquals("tcp://localhost:" + port + "/", fixed.getLocalURI());
        // No port and an empty second argument pick a free port, and the service stays findable by
        // the URI it was started with, while the fixed one is found by its local URI.
        IConnectionService free = server.startListenService("tcp://localhost/", "");
        assertTrue(free.getLocalURI().matches("tcp://localhost:\\d+/"));
        assertSame(free, server.getListenService("tcp://localhost/"));
        assertSame(fixed, server.getListenService(fixed.getLocalURI()));

        // object2uri names the activated object on that service and uri2object connects the client
        // to it; the registry plays no part.
        IHelloServer stub = IHelloServer.Factory.getInstance().create(client.uri2object(free.object2uri(hello)));
        assertEquals("Hello a", stub.hello("a"));

        fixed.close();
        assertNull(server.getListenService(fixed.getLocalURI()));
        // Once its service is closed, a URI from it can no longer be connected.
        assertThrows(ConnectionException.class, () -> client.uri2object(fixed.object2uri(hello)));
        server.stopListenServices();
        assertNull(server.getListenService("tcp://localhost/"));
    }

    @Test
    void callsReturnValuesOverJsonAndBinary() throws Exception {
        ICore server = core();
        String uri = serve(server, new HelloServer());
        ICore jsonClient = core();
        // With JSON disallowed the client's connection uses binary, which the toString checks
        // below show.
        ICore binaryClient = core(config -> config.setJSONAllowed(false));

        IRemoteObject json = jsonClient.getRemoteObjectRegister(uri).lookupRemoteObject("hello");
        IRemoteObject binary = binaryClient.getRemoteObjectRegister(uri).lookupRemoteObject("hello");
        assertTrue(json.getConnection().toString().contains("json"));
        assertTrue(binary.getConnection().toString().contains("binary"));
        assertEquals("Hello j", IHelloServer.Factory.getInstance().create(json).hello("j"));
        assertEquals("Hello b", IHelloServer.Factory.getInstance().create(binary).hello("b"));
        // a second call to the same URI shares the connection
        assertSame(json.getConnection(), jsonClient.getRemoteObjectRegister(uri).lookupRemoteObject("hello").getConnection());
    }

    @Test
    void findsObjectsByName() throws Exception {
        ICore server = core();
        String uri = serve(server, new HelloServer());
        ICore client = core();

        // An unknown name gives null from the register, while the provider's retrieve turns the
        // same miss into InvalidUseException.
        assertNull(client.getRemoteObjectRegister(uri).lookupRemoteObject("nobody"));
        DefaultRemoteObjectProvider provider = new DefaultRemoteObjectProvider(client, uri);
        assertThrows(InvalidUseException.class, () -> provider.retrieve("nobody"));

        HelloServerSingleton singleton = new HelloServerSingleton("hello", provider);
        assertEquals("Hello s", singleton.hello("s"));
        // after its connection closed, the singleton fetches a new stub and retries
        ((HelloServerStub) singleton.retrieveStub()).getRemoteObject().getConnection().close();
        assertEquals("Hello t", singleton.hello("t"));
    }

    @Test
    void oneWayCallCallsTheClientBack() throws Exception {
        ICore server = core();
        String uri = serve(server, new HelloServer());
        // Binary only, so the callback object travels as an argument in the binary encoding.
        ICore client = core(config -> config.setJSONAllowed(false));
        HelloClient callback = new HelloClient();
        client.activate(callback);

        lookup(client, uri).yell("hey", callback);
        // yell is one-way and may return before the callback arrives, so next waits up to five
        // seconds for it.
        assertEquals("hey!", callback.next());
    }

    @Test
    void errorsReachTheCaller() throws Exception {
        ICore server = core();
        HelloServer hello = new HelloServer();
        String uri = serve(server, hello);
        // 300 is short of hello's one-second sleep, so "sleep" times out while "fail" answers at
        // once.
        ICore client = core(config -> config.setInvocationTimeout(300));
        IHelloServer stub = lookup(client, uri);

        UserException user = assertThrows(UserException.class, () -> stub.hello("fail"));
        // The error code thrown by the server arrives unchanged at the caller.
        assertEquals(42, user.getErrorCode());
        assertThrows(TimeOutException.class, () -> stub.hello("sleep"));

        // A URI with ?999 appended names no activated object; the call is answered with
        // RemoteNullPointerException.
        IHelloServer unknown = IHelloServer.Factory.getInstance().createInstance(client.uri2object(uri + "?999"));
        assertThrows(RemoteNullPointerException.class, () -> unknown.hello("x"));

        // over binary an unknown method id is refused, and the server still answers
        String helloUri = server.getListenService(uri).object2uri(hello);
        IRemoteObject binary = core(config -> config.setJSONAllowed(false)).uri2object(helloUri);
        // Id 77 is not a method of HelloServer's skeleton; notify and invoke stay empty because
        // the call is refused before any response body is read.
        MethodInfo missing = new MethodInfo(77, "missing") {
            public void notify(ISkeletonObject caller, IPacketExtractor requestBody) { }
            public void invoke(ISkeletonObject caller, IPacketExtractor requestBody, IPacketInserter responseBody) { }
        };
        // createRequest sends the call on the raw remote object, passing by the stub, which only
        // knows the real method ids.
        assertThrows(RemoteNullPointerException.class, () -> binary.createRequest(missing, new BaseCompletionHandler() {
            public void complete(IPacketExtractor packetExtractor) { }
        }).execute());
        // The same connection then still serves a normal call.
        assertEquals("Hello b", IHelloServer.Factory.getInstance().createInstance(binary).hello("b"));

        // packets whose dispatch header cannot be read are skipped, and the server still answers
        try (Socket peer = new Socket("localhost", URI.create(uri).getPort())) {
            // Handshake by hand: a four-byte big-endian length from writeInt, then the JSON
            // request; the reply is read the same way and dropped.
            byte[] request = "{\"version\":1,\"resource\":\"/\",\"encodings\":[\"json\"]}".getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            in.readFully(new byte[in.readInt()]);
            // Bytes the server cannot dispatch, sent on this raw connection; the socket closes at
            // the end of the try, and the stub's own connection must still be answered.
            out.write("{\"payload\":{}} {}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("Hello x", stub.hello("x"));

        // a call pending when its connection closes is abandoned at once
        ICore pending = core(config -> config.setInvocationTimeout(5000));
        IRemoteObject slow = pending.uri2object(helloUri);
        // Shuts the pending core down 200 ms in, while the server is still in its one-second sleep
        // and far from the 5000 timeout, so the RemoteException comes from the closed connection
        // and not from a timeout.
        new Thread(() -> { try { Thread.sleep(200); } catch (InterruptedException ex) { } pending.shutdown(); }).start();
        assertThrows(RemoteException.class, () -> IHelloServer.Factory.getInstance().createInstance(slow).hello("sleep"));

        IRemoteObject ro = client.uri2object(helloUri);
        // After its connection is closed by hand, the next call on that remote object fails with
        // ConnectionException.
        ro.getConnection().close();
        assertThrows(ConnectionException.class, () -> IHelloServer.Factory.getInstance().createInstance(ro).hello("x"));
    }
}
