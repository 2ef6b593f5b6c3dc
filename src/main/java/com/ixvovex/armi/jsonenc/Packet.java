/*
 * Holds one call message as a JSON object wrapped as {"payload": ...}, turned into UTF-8 text when
 * it is sent. A Sending packet is filled through a single PacketInserter and then written out by
 * commit. A Receiving packet keeps its raw text and parses it only when the extractor is first
 * asked for. flip swaps the direction and serializes the current payload into m_strCurrentString,
 * so the same object can be read back or reused for a reply.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.core.InternalException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Packet implements IPacket {
	private static Logger           logger = LoggerFactory.getLogger(Packet.class);
	
	private ICore					m_Core;
	private int						m_Direction;
	private boolean					m_bInitialized;
	private JSONObject				m_Payload;
	String					        m_strCurrentString;
	private ByteBuffer				m_ByteBuffer;
	PacketInserter					m_PacketInserter;
	PacketExtractor					m_PacketExtractor;
	private Charset					m_utf8CharSet;
	private boolean					bByteSequenceAsBase64String;
	
	static final int				Sending = 1;
	static final int				Receiving = 2;
	
	
	Packet(ICore theCore, int direction, Charset utf8CharSet, String strCurrentString, boolean bByteSequenceAsBase64String){
		logger.trace("ctor");
		m_Core=theCore;
		m_Direction=direction;
		m_utf8CharSet=utf8CharSet;
		// Sending packets need no parsing. Received text is parsed later, by initializeRecv.
		m_bInitialized= (m_Direction!=Receiving);
		m_Payload=null;
		m_strCurrentString=strCurrentString;
		m_ByteBuffer=null;
		m_PacketInserter=null;
		m_PacketExtractor=null;
		this.bByteSequenceAsBase64String=bByteSequenceAsBase64String;
	}
	
	@Override
	public void flip() {
		logger.trace("flip");
		if(m_Direction==Sending){
			// The serialized text becomes the input that initializeRecv parses after the flip.
			// Dropping the inserter stops it from being used on a receiving packet.
			commitToString();
			m_bInitialized= false;
			m_PacketInserter=null;
			m_Direction=Receiving;
		}
		else{
			assert(m_Direction==Receiving);
			// The received payload is serialized again. Because m_PacketInserter is still null,
			// the next getPacketInserter call starts a fresh payload.
			commitToString();
			m_bInitialized= false;
			m_Direction=Sending;			
		}	
	}
	
	@Override
	public IPacketExtractor getPacketExtractor() {
		logger.trace("getPacketExtractor");
		if (m_Direction == Sending)
			throw new InternalException("cannot extract from a package that is to be sent"); 

		// Parsing happens once per direction. After that, later calls get the same extractor back.
		if (!m_bInitialized)
			initializeRecv();

		return m_PacketExtractor;

	}

	@Override
	public IPacketInserter getPacketInserter() {
		logger.trace("getPacketInserter");
		if(m_Direction==Receiving){
			throw new InternalException("cannot insert on a received package");
		}
		
		// Created once, so repeated calls share one inserter and payload. After a flip from
		// receiving, this starts a new empty payload in place of the received one, and commit
		// serializes it anew.
		if (m_PacketInserter == null){
			m_Payload=new JSONObject();
			m_ByteBuffer=null;
				
			m_PacketInserter = new PacketInserter(m_Core,this, m_Payload, bByteSequenceAsBase64String);
			
			m_bInitialized= true;
		}			
		return m_PacketInserter;
	}

	@Override
	public void destroy() {
		logger.trace("destroy");
		m_Core=null;
		m_Direction=0;
		m_Payload=null;
		m_strCurrentString=null;
		m_ByteBuffer=null;
		m_PacketInserter=null;
		m_PacketExtractor=null;
	}

	private void initializeRecv(){
		logger.trace("initializeRecv");
		try{
			JSONObject params = new JSONObject(m_strCurrentString);
			
			// A message that is valid JSON but has no "payload" key is rejected as well.
			if(params.has("payload")==false)
				throw new InternalException("received a message without further payload");

			m_Payload = params.getJSONObject("payload");
			
			m_PacketExtractor=new PacketExtractor(m_Core,this, m_Payload, bByteSequenceAsBase64String);
			
			m_bInitialized= true;
		}
		catch(JSONException ex){
			logger.error("initializeRecv: ",ex);
			// Parse errors reach callers as InternalException and not as JSONException.
			throw new InternalException("initializeRecv:",ex);
		}
	}
	
	@Override
	public boolean commit(WritableByteChannel outputChannel){
		logger.trace("commit");
		// The buffer is kept between calls, and its position moves forward on each write. For
		// example, with 100 bytes, one write of 60 bytes makes commit return false, and the next
		// call writes the remaining 40 and returns true.
		if(m_ByteBuffer==null)
			commitToString();
		try {
			outputChannel.write(m_ByteBuffer);
		} catch (IOException ex) {
			logger.error("commit: ",ex);
			throw new InternalException("commit failed due to IO exception",ex);
		}
		// Returns true only when the channel has taken every byte.
		return (!(m_ByteBuffer.hasRemaining()));
	}

	void commitToString(){
		logger.trace("commitToString");
		try{
			JSONObject packet = new JSONObject();
			packet.put("payload", m_Payload);

			m_strCurrentString = packet.toString();
			logger.trace("sending: "+m_strCurrentString);
			// wrap starts at position 0 with the limit at the byte length, so commit sends the
			// whole encoded text.
			m_ByteBuffer = ByteBuffer.wrap(m_strCurrentString.getBytes(m_utf8CharSet));
		}
		catch (JSONException ex){
			logger.error("commit: ",ex);
			throw new InternalException("commit failed",ex);
		}
	}

	@Override
	public boolean preferMethodId() {
		return false;
	}
	
}
