/*
 * Drives client-side heartbeat monitors against a peer core and reads each monitor's outcomes from
 * its own Outcomes queue. A monitor ties a local object, a remote target and a callback together.
 * The test checks that the first beat succeeds, that cancel reports cancelled, that an old monitor
 * keeps beating while new ones arrive, and that both a deactivated target and a shut-down peer
 * bring a fail. Success events keep arriving between the others, so nextBesidesSuccess skips them
 * to reach the event that matters.
 */
package com.ixvovex.armi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Heartbeats.
 */
public class HeartbeatTest extends ArmiTestBase {

    static class Outcomes implements IHeartbeatMonitorCallback {
        /**
         * The callbacks may come from another thread, so events go into a thread-safe queue the
         * test thread reads.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void heartbeatSuccess(IObject object) { events.add("success"); }
        public boolean heartbeatFail(IObject object) { events.add("fail"); return false; }
        public void heartbeatCancelled(IObject object) { events.add("cancelled"); }

        String next() throws InterruptedException {
            // null after five seconds without an event.
            return events.poll(5, TimeUnit.SECONDS);
        }

        String nextBesidesSuccess() throws InterruptedException {
            String event;
            // Stops on the first event that is not success or on a null from a timeout, so it
            // returns null rather than looping forever if the monitor goes silent.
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

        // the oldest monitor keeps beating while newer ones are added
        Outcomes oldest = new Outcomes();
        client.addHeartbeatMonitor(local, remote, oldest);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            client.addHeartbeatMonitor(local, remote, new Outcomes());
        }
        // Checked without waiting: across about 500 ms of sleeps the oldest monitor must already
        // have queued an event.
        assertFalse(oldest.events.isEmpty(), "the oldest monitor did not beat");

        // a deactivated target is a failed beat, and the monitor thread goes on
        HelloServer target = new HelloServer();
        peer.activate(target);
        Outcomes deactivated = new Outcomes();
        // Targets the object through its URI on the peer's listen service instead of the registry,
        // so it can be deactivated on its own while the registered hello stays up.
        client.addHeartbeatMonitor(local, client.uri2object(peer.getListenService(uri).object2uri(target)), deactivated);
        assertEquals("success", deactivated.next());
        peer.deactivate(target);
        assertEquals("fail", deactivated.nextBesidesSuccess());

        Outcomes failing = new Outcomes();
        client.addHeartbeatMonitor(local, remote, failing);
        assertEquals("success", failing.next());
        // Shutting the whole peer down makes beats on the registered object fail as well; the base
        // class shuts this core down again after the test.
        peer.shutdown();
        assertEquals("fail", failing.nextBesidesSuccess());
    }
}
