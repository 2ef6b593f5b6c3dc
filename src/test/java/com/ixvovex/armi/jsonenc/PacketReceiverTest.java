/*
 * Feeds the json receiver a channel that hands out chunks, and checks how the stream is cut into
 * packets. chunks gives one string per read and then 0 on every read; value reads the string under
 * key "a" of a packet's payload. The test finally flips a received packet and checks the bytes it
 * commits.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IPacketReceiver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The json receiver splits the byte stream into packets with the PartialParser.
 */
public class PacketReceiverTest {

    /**
     * Hands out one chunk per read, then nothing.
     */
    static ReadableByteChannel chunks(String... parts) {
        Deque<String> queue = new ArrayDeque<>(Arrays.asList(parts));
        return new ReadableByteChannel() {
            public int read(ByteBuffer dst) {
                // Returning 0 rather than -1 tells the receiver that no data is there now, not
                // that the stream has ended.
                if (queue.isEmpty()) {
                    return 0;
                }
                byte[] bytes = queue.poll().getBytes(StandardCharsets.UTF_8);
                // Each chunk must fit in the receiver's buffer in one put.
                dst.put(bytes);
                return bytes.length;
            }
            public boolean isOpen() { return true; }
            public void close() { }
        };
    }

    static String value(IPacket packet) {
        IPacketExtractor pe = packet.getPacketExtractor();
        pe.enterScope(new String[] { "a" });
        return pe.extractString(0, null);
    }

    @Test
    void splitsPacketsThatArriveTogetherOrInPieces() throws Exception {
        IPacketReceiver receiver = new PacketProtocol().createPacketReceiver(null);
        AtomicReference<IPacket> packet = new AtomicReference<>();
        // The first chunk holds two whole packets and the start of a third. Their values hide a
        // brace and an escaped quote inside strings, so only a parser that skips string contents
        // finds the right ends. The gap between packets is a space once and nothing the second
        // time.
        ReadableByteChannel channel = chunks("{\"payload\":{\"a\":\"x}\"}} {\"payload\":{\"a\":\"{\\\"\"}}{\"payload\":{\"a\"", ":\"y\"}}");

        assertTrue(receiver.receiveData(channel, packet));
        assertEquals("x}", value(packet.get()));
        // The second packet is already buffered, so receiveNextPacket returns it without reading;
        // the next call fails because the third packet is still cut off.
        assertTrue(receiver.receiveNextPacket(packet));
        assertEquals("{\"", value(packet.get()));
        assertFalse(receiver.receiveNextPacket(packet));
        // Reading the second chunk completes the third packet; after that the channel gives 0, so
        // no further packet appears.
        assertTrue(receiver.receiveData(channel, packet));
        assertEquals("y", value(packet.get()));
        assertFalse(receiver.receiveData(channel, packet));

        // a received packet flipped to sending carries the payload inserted after the flip
        packet.get().flip();
        IPacketInserter pi = packet.get().getPacketInserter();
        pi.enterScope(new String[] { "a" });
        pi.insertString(0, "z");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(packet.get().commit(Channels.newChannel(out)));
        // The committed packet holds only the newly inserted value, with no whitespace and without
        // the received "y".
        assertEquals("{\"payload\":{\"a\":\"z\"}}", out.toString(StandardCharsets.UTF_8));
    }
}
