/*
 * Stores a PROTicket with ICore.storeRecord and loads it into a fresh one with loadRecord, once
 * for "json" and once for "binary", comparing toString output. Values sit at the edges: non-ASCII
 * text with quotes, a negative and a large int in the array, a long past 32 bits, an empty string
 * and a negative int. Any other protocol name must raise InvalidUseException.
 */
package com.ixvovex.armi;

import com.ixvovex.armi.core.generated.Strucutures.PROTicket;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Record encoding.
 */
public class RecordTest extends ArmiTestBase {

    @Test
    void ticketComesBackEqualInBothEncodings() {
        ICore core = core();
        PROTicket ticket = new PROTicket();
        ticket.user.entity = 7;
        ticket.user.environment = "prod";
        ticket.user.username = "ädä \"q\"";
        ticket.groups = new int[] { 3, -1, 70000 };
        ticket.authenticator = "auth";
        ticket.sequenceNumber = 12;
        ticket.creation = 1L << 40;
        ticket.ticketHash = "";
        ticket.useTime = -5;
        ticket.useHash = "h";
        for (String protocol : new String[] { "json", "binary" }) {
            ByteBuffer stored = core.storeRecord(ticket, protocol);
            PROTicket loaded = new PROTicket();
            core.loadRecord(loaded, stored, protocol);
            // toString stands in for field-by-field equality; the protocol is the message, so a
            // failure names the encoding.
            assertEquals(ticket.toString(), loaded.toString(), protocol);
        }
        assertThrows(InvalidUseException.class, () -> core.storeRecord(ticket, "xml"));
    }
}
