package com.ixvovex.armi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 7: heartbeats.
 */
public class HeartbeatTest extends ArmiTestBase {

    static class Outcomes implements IHeartbeatMonitorCallback {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void heartbeatSuccess(IObject object) { events.add("success"); }
        public boolean heartbeatFail(IObject object) { events.add("fail"); return false; }
        public void heartbeatCancelled(IObject object) { events.add("cancelled"); }

        String next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }

        String nextBesidesSuccess() throws InterruptedException {
            String event;
            do {
                event = next();
            } while ("success".equals(event));
            return event;
        }
    }

    @Test
    void reportsSuccessFailureAndCancel() throws Exception {
        ICore peer = core();
        String uri = serve(peer, new HelloServer());
        ICore client = core();
        HelloClient local = new HelloClient();
        client.activate(local);
        IRemoteObject remote = client.getRemoteObjectRegister(uri).lookupRemoteObject("hello");

        Outcomes cancelled = new Outcomes();
        IHeartbeatMonitor monitor = client.addHeartbeatMonitor(local, remote, cancelled);
        assertEquals("success", cancelled.next());
        monitor.cancel();
        assertEquals("cancelled", cancelled.nextBesidesSuccess());

        Outcomes failing = new Outcomes();
        client.addHeartbeatMonitor(local, remote, failing);
        assertEquals("success", failing.next());
        peer.shutdown();
        assertEquals("fail", failing.nextBesidesSuccess());
    }
}
