/*
 * Wraps a remote HelloServer stub in LoggedHelloServer with a StandardEventLogger whose appender
 * collects events in a list, then parses each event's toString as JSON. One event per call is
 * expected, keyed by the logger name "server" and then the method name, with the input arguments
 * and return value on success and an error string on failure.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.generated.HelloWorld.IHelloServer;
import com.ixvovex.armi.core.generated.HelloWorld.LoggedHelloServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Call logging.
 */
public class LoggingTest extends ArmiTestBase {

    @Test
    void eachCallReachesTheAppenderAsJson() throws Exception {
        ICore server = core();
        String uri = serve(server, new HelloServer());
        ICore client = core();
        List<ILogEvent> events = new ArrayList<>();
        IHelloServer logged = new LoggedHelloServer(lookup(client, uri), new StandardEventLogger("server", events::add));

        // The quotes in the name check escaping: the event must still parse as JSON and give back
        // the exact string.
        assertEquals("Hello \"a\"", logged.hello("\"a\""));
        assertThrows(UserException.class, () -> logged.hello("fail"));

        // Checked right after the calls with no waiting, so each event is in the list by the time
        // its call returns, the failing call included.
        assertEquals(2, events.size());
        JSONObject ok = new JSONObject(events.get(0).toString()).getJSONObject("server").getJSONObject("hello");
        assertEquals("\"a\"", ok.getJSONObject("input").getString("name"));
        assertEquals("Hello \"a\"", ok.getJSONObject("output").getString("returnValue"));
        JSONObject failed = new JSONObject(events.get(1).toString()).getJSONObject("server").getJSONObject("hello");
        assertTrue(failed.getString("error").contains("refused \"fail\""));
    }
}
