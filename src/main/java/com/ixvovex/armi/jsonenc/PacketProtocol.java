/*
 * Provides the JSON packet protocol. It names itself "json" and builds outgoing packets and
 * receivers that share one UTF-8 charset and the byte-array mode. It also turns single records
 * into UTF-8 JSON bytes and back: a PacketInserter writes the record into a fresh object, and a
 * PacketExtractor reads it back from the parsed object.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IPacketReceiver;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.core.InternalException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketProtocol implements IPacketProtocol {
    private static Logger
        logger = LoggerFactory.getLogger(PacketProtocol.class);

    private Charset         m_utf8CharSet;
    private boolean         bByteSequenceAsBase64String;

    public PacketProtocol() {
    	// Without an argument, byte arrays are encoded as Base64 strings.
    	bByteSequenceAsBase64String = true;
        m_utf8CharSet = Charset.forName("UTF8");
    }

    public PacketProtocol(boolean bByteSequenceAsBase64String) {
    	this.bByteSequenceAsBase64String = bByteSequenceAsBase64String;
        m_utf8CharSet = Charset.forName("UTF8");
    }

    @Override
    public String getName() {
        return "json";
    }

    @Override
    public IPacket createOutPacket(ICore theCore) {
        return new Packet(theCore, Packet.Sending, m_utf8CharSet, "", bByteSequenceAsBase64String);
    }

    @Override
    public IPacketReceiver createPacketReceiver(ICore theCore) {
        return new PacketReceiver(theCore, m_utf8CharSet, bByteSequenceAsBase64String);
    }

    @Override
    public ByteBuffer storeRecord(IRecord record) {
        JSONObject obj = new JSONObject();
        // Writing a standalone record needs no core or packet, so both are null.
        PacketInserter pi = new PacketInserter(null, null, obj, bByteSequenceAsBase64String);
        record.insertSelf(pi);

        String strVal = obj.toString();
        // The buffer wraps the encoded array directly, with position 0 and the limit at its
        // length.
        return ByteBuffer.wrap(strVal.getBytes(m_utf8CharSet));
    }

    @Override
    public void loadRecord(IRecord record, ByteBuffer byteBuffer) {
        try {
            // The whole backing array is decoded, ignoring position and limit. The buffer must
            // therefore be array-backed, since array() throws otherwise, and hold just the JSON
            // text.
            String strSource = new String(byteBuffer.array(), m_utf8CharSet);
            JSONObject jsonObj = new JSONObject(strSource);
            PacketExtractor
                pe = new PacketExtractor(null, null, jsonObj, bByteSequenceAsBase64String);
            record.extractSelf(pe);
        }
        catch (JSONException ex) {
            logger.error("loadRecord: ", ex);
            // Parse failures reach the caller as InternalException.
            throw new InternalException("loadRecord:", ex);
        }
    }
}
