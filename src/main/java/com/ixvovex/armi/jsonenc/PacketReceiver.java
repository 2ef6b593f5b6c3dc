/*
 * Turns bytes read from a channel into Packet objects, one complete top-level JSON object or array
 * at a time. receiveData fills a 64 KiB buffer with one read and hands it to receiveNextPacket,
 * which feeds the buffer through a PartialParser. Bytes of an unfinished packet stay in
 * currentBytes, and the parser keeps its nesting state, so one packet may span several reads.
 * Callers should call receiveNextPacket until it returns false before calling receiveData again,
 * because the refill clears any bytes still waiting in the buffer.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketReceiver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketReceiver
    implements IPacketReceiver
{
    private static Logger logger = LoggerFactory.getLogger(PacketReceiver.class);

    PacketReceiver(ICore theCore, Charset utf8CharSet, boolean bByteSequenceAsBase64String)
    {
        m_Core = theCore;
        m_utf8CharSet = utf8CharSet;
        m_Buffer = ByteBuffer.allocate(0x10000);
        currentBytes = new byte[0];
        m_PartialParser = new PartialParser();
        this.bByteSequenceAsBase64String = bByteSequenceAsBase64String;
    }

    public boolean receiveData(ReadableByteChannel inputChannel, AtomicReference<IPacket> firstPacket)
        throws IOException
    {
        assert firstPacket != null;

        m_Buffer.clear();

        // A read of -1 means end of stream and is reported as a closed channel. A read of 0 means
        // nothing arrived, so no packet is produced.
        int nBytesRecv = inputChannel.read(m_Buffer);

        if (nBytesRecv == -1) throw new ClosedChannelException();
        if (nBytesRecv == 0) return false;

        m_Buffer.flip();

        return receiveNextPacket(firstPacket);
    }

    public boolean receiveNextPacket(AtomicReference<IPacket> nextPacket)
        throws IOException
    {
        assert nextPacket != null;

        // Returns at the first completed packet and leaves any following bytes in m_Buffer for the
        // next call.
        while (m_Buffer.remaining() > 0)
        {
            AtomicReference<byte[]> currentBytesReference = new AtomicReference<byte[]>(currentBytes);
            boolean bPacketComplete = m_PartialParser.consumeData(m_Buffer, currentBytesReference);
            currentBytes = currentBytesReference.get();
            if (bPacketComplete)
            {
                String result = new String(currentBytes, StandardCharsets.UTF_8);
                logger.trace("recv: (" + Integer.toString(result.length()) + " chars) '" + result + "'");
                nextPacket.set(
                        new Packet(m_Core, Packet.Receiving,
                                m_utf8CharSet, result, this.bByteSequenceAsBase64String));
                // The next packet starts empty. The parser's counters are already back to zero
                // when it reports a completed packet.
                currentBytes = new byte[0];
                return true;
            }
        }

        return false;
    }

    private ICore m_Core;
    private ByteBuffer m_Buffer;
    private byte[] currentBytes;
    private PartialParser m_PartialParser;
    private Charset m_utf8CharSet;
    private boolean bByteSequenceAsBase64String;
};
