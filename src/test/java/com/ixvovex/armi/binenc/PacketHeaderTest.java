/*
 * Checks that the binary packet receiver rejects a header whose CRC does not match and one whose
 * version differs. packetBytes commits a packet holding the int 4711 to an in-memory channel and
 * returns the bytes. receive feeds bytes through a fresh receiver and returns the packet it
 * completes.
 */
package com.ixvovex.armi.binenc;

import com.ixvovex.armi.IPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The binary packet header: its CRC and version are checked on receipt.
 */
public class PacketHeaderTest {

    private final PacketProtocol protocol = new PacketProtocol(16384);

    private byte[] packetBytes() {
        IPacket packet = protocol.createOutPacket(null);
        packet.getPacketInserter().insertInt(0, 4711);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(packet.commit(Channels.newChannel(out)));
        return out.toByteArray();
    }

    private IPacket receive(byte[] bytes) throws Exception {
        AtomicReference<IPacket> packet = new AtomicReference<>();
        // receiveData returns true once a whole packet has been placed in the reference.
        assertTrue(protocol.createPacketReceiver(null).receiveData(Channels.newChannel(new ByteArrayInputStream(bytes)), packet));
        return packet.get();
    }

    @Test
    void headerIsCheckedOnReceipt() throws Exception {
        assertEquals(4711, receive(packetBytes()).getPacketExtractor().extractInt(0, null));

        byte[] corrupted = packetBytes();
        // Flipping the lowest bit of byte 2 changes the header without updating its CRC, so
        // receipt fails with a message naming the CRC.
        corrupted[2] ^= 1;
        assertTrue(assertThrows(RuntimeException.class, () -> receive(corrupted)).getMessage().contains("CRC"));

        byte[] otherVersion = packetBytes();
        otherVersion[4] = 1;
        // The CRC is recomputed over the first 6 bytes and stored little-endian at offset 6, so
        // the CRC check passes and only the version check can fail.
        ByteBuffer.wrap(otherVersion).order(ByteOrder.LITTLE_ENDIAN).putShort(6, CRC16.compute(otherVersion, 6));
        assertTrue(assertThrows(RuntimeException.class, () -> receive(otherVersion)).getMessage().contains("version"));
    }
}
