/*
 * Puts a custom IResourceResolver in front of a core and connects to it under different resource
 * paths, then checks what the client sees. The resolver lambda counts its calls and answers by
 * path: /reject with a code and text, /redirect to another core's URI, /proxy by accepting and
 * forwarding to that core, and anything else with a plain accept. Two more tests check the
 * handshake itself: a client and server with no encoding in common, and a raw handshake carrying
 * an unknown version.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Resource resolvers, and the connection handshake they answer.
 */
public class ResolverTest extends ArmiTestBase {

    @Test
    void resolverAcceptsRejectsRedirectsAndProxies() throws Exception {
        ICore target = core();
        HelloServer hello = new HelloServer();
        String targetURI = serve(target, hello);
        AtomicInteger calls = new AtomicInteger();
        // Called for an incoming connection with its requested resource and the client's
        // encodings, and answers through result.
        ICore resolving = core((core, channel, resource, encodings, result) -> {
            calls.incrementAndGet();
            switch (resource) {
            case "/reject": result.reject(channel, 42, "go away"); break;
            case "/redirect": result.rejectRedirect(channel, targetURI); break;
            case "/proxy": result.acceptProxy(channel, encodings, targetURI, ""); break;
            default: result.accept(channel, encodings);
            }
        }, config -> { });
        String local = serve(resolving, new HelloServer());
        String base = local.substring(0, local.length() - 1);
        ICore client = core();

        assertEquals("Hello a", lookup(client, base + "/accept").hello("a"));

        // A rejection fails as soon as the register is asked for, and its message carries both the
        // code and the text.
        ConnectionException rejected = assertThrows(ConnectionException.class, () -> client.getRemoteObjectRegister(base + "/reject"));
        assertTrue(rejected.getMessage().contains("42") && rejected.getMessage().contains("go away"), rejected.getMessage());

        IRemoteObject redirected = client.getRemoteObjectRegister(base + "/redirect").lookupRemoteObject("hello");
        // After a redirect the connection is open to the target core's port.
        assertEquals(new URI(targetURI).getPort(), new URI(redirected.getConnection().getRemoteURI()).getPort());

        IRemoteObject proxied = client.getRemoteObjectRegister(base + "/proxy").lookupRemoteObject("hello");
        // A proxied connection stays on the resolving core's port, yet calls reach the target, as
        // lastClient shows below.
        assertEquals(new URI(base).getPort(), new URI(proxied.getConnection().getRemoteURI()).getPort());
        HelloClient callback = new HelloClient();
        client.activate(callback);
        // yell through the proxy checks that a callback crosses it as well.
        IHelloServer.Factory.getInstance().create(proxied).yell("x", callback);
        assertEquals("x!", callback.next());
        assertNotNull(hello.lastClient, "the call reached the third core");
        // Four: one each for accept, reject, redirect and proxy; the redirected connection goes
        // straight to the target and is not resolved here.
        assertEquals(4, calls.get());
    }

    @Test
    void noCommonEncodingRefusesTheConnection() {
        // The server allows only JSON and the client only binary, so the handshake has no encoding
        // to agree on.
        ICore server = core(config -> config.setBinaryAllowed(false));
        String uri = serve(server, new HelloServer());
        ICore client = core(config -> config.setJSONAllowed(false));
        assertThrows(ConnectionException.class, () -> client.getRemoteObjectRegister(uri));
    }

    @Test
    void handshakeOfAnotherVersionIsRefused() throws Exception {
        ICore server = core();
        URI uri = new URI(serve(server, new HelloServer()));
        try (Socket socket = new Socket("localhost", uri.getPort())) {
            // The same framing as the library: the length as a four-byte big-endian int, then the
            // JSON request, here with version 99.
            byte[] request = new JSONObject().put("version", 99).put("resource", "/").put("encodings", new String[] { "json" })
                    .toString().getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] result = new byte[in.readInt()];
            in.readFully(result);
            // The refusal comes back as a framed JSON reply with a code, not as a dropped socket.
            assertEquals(-7, new JSONObject(new String(result, StandardCharsets.UTF_8)).getInt("code"));
        }
    }
}
