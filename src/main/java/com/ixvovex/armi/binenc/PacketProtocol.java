package com.ixvovex.armi.binenc;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IPacketReceiver;
import com.ixvovex.armi.IRecord;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PacketProtocol is the interface implementation to generate messages.
 * Message buffers are allocated from the pool and given directly to the MessageInserter
 * interface, to minimize data movement.
 *
 * Instances of this class are thread-save.
 * Most methods are invoked by the local ARMI core, to create a IPacket for a
 * specific connection, so these methods can not be invoked in parallel for that.
 * However, multiple connections can exist. So core.createOutPacket() can
 * be invoked in parallel to get a IPacket,
 *
 */
public class PacketProtocol implements IPacketProtocol
{
   private static Logger logger = LoggerFactory.getLogger(PacketProtocol.class);
   private IByteBufferAllocator m_ByteBufferAllocator;
   private ByteBufferPool m_ByteBufferPool;
   /**
    * One AnyIO, allocator and pool are shared by every packet and receiver this protocol creates.
    */
   private AnyIO m_AnyIO = new AnyIO();

   public PacketProtocol(int nBufferSize) {
       m_ByteBufferAllocator = new DefaultEndianAllocator();
       m_ByteBufferPool = new ByteBufferPool(nBufferSize, m_ByteBufferAllocator);
   }

   @Override
   public String getName() { return "binary"; }

   @Override
   public IPacket createOutPacket(ICore theCore)
   {
      logger.trace("createOutPacket");
      return new Packet(theCore, m_AnyIO, m_ByteBufferAllocator, m_ByteBufferPool, Packet.Sending);
   }

   @Override
   public IPacketReceiver createPacketReceiver(ICore theCore)
   {
      logger.trace("createPacketReceiver");
      return new PacketReceiver(theCore, m_AnyIO, m_ByteBufferAllocator, m_ByteBufferPool);
   }

   /**
    * This code creates a packet, but do not send the packet header. It
    * then just copy the body to the output. This means that the returned
    * data is not a complete packet and can therefore not be loaded back.
    *
    * This is a very fast method to store a single object.
    */
   @Override
   public ByteBuffer storeRecord(IRecord record) {
      logger.trace("storeRecord");
      // No core: the record is encoded on its own, outside any connection.
      Packet p         = new Packet(null, m_AnyIO, m_ByteBufferAllocator, m_ByteBufferPool, Packet.Sending);
      IPacketInserter pi = p.getPacketInserter();
      record.insertSelf(pi);
      // prepareCommitPacket sets m_PacketLen. That length includes the 8 header bytes held in the
      // first buffer.
      p.prepareCommitPacket();
      // the 8 header bytes are not copied
      ByteBuffer b = m_ByteBufferAllocator.allocateDirect(p.m_PacketLen-Packet.HeaderLength);
      // See packet.prepareCommitPacket(), the first ByteBuffer contains the header that will be trimmed.
      for (int i = 1; i < p.m_ByteBufferList.size(); i++) {
          // put copies each buffer's remaining bytes. Together they must fit the body, or put
          // throws BufferOverflowException.
          b.put(p.m_ByteBufferList.get(i));
      }
      // Destroy only after the copy, since b reads from the packet's buffers.
      p.destroy();
      // Flip so the caller reads from position 0 up to the bytes written.
      b.flip();
      return b;
   }

   @Override
   public void loadRecord(IRecord record, ByteBuffer byteBuffer) {
      logger.trace("loadRecord");
      Packet p         = new Packet(null, m_AnyIO, m_ByteBufferAllocator, m_ByteBufferPool, Packet.Receiving);
      // The caller's buffer is read in place, not copied.
      p.m_ByteBufferList.add(byteBuffer);
      IPacketExtractor pe = p.getPacketExtractor();
      record.extractSelf(pe);
      // Removed before destroy so destroy does not act on the caller's buffer.
      p.m_ByteBufferList.clear();
      p.destroy();
   }
}
