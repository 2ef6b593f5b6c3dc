/*
 * Receives one packet in resumable steps. Each call reads what the channel offers, first into the
 * packet's header buffer and then into its chain of body buffers, and returns true only once the
 * body is complete. The partly received packet lives in the caller's AtomicReference between
 * calls, so the same reference must be passed each time.
 */
package com.ixvovex.armi.binenc;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketReceiver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PacketReceiver implements IPacketReceiver {

   private static Logger logger = LoggerFactory.getLogger( PacketProtocol.class );

   private ICore m_Core;
   private AnyIO m_AnyIO;
   private ByteBufferPool m_ByteBufferPool;
   private IByteBufferAllocator m_ByteBufferAllocator;

   public PacketReceiver( ICore theCore, AnyIO anyIO, IByteBufferAllocator byteBufferAllocator, ByteBufferPool byteBufferPool ) {
      m_Core = theCore;
      m_AnyIO = anyIO;
      m_ByteBufferAllocator = byteBufferAllocator;
      m_ByteBufferPool = byteBufferPool;
   }

   @Override
   public boolean receiveData( ReadableByteChannel inputChannel, AtomicReference<IPacket> firstPacket ) throws IOException {
      logger.trace( "receiveData" );
      // A null reference means a new packet starts; it is created in receiving mode and stored so
      // later calls continue it.
      Packet packet = (Packet)firstPacket.get();
      if ( packet == null ) {
         packet = new Packet( m_Core, m_AnyIO, m_ByteBufferAllocator, m_ByteBufferPool, Packet.Receiving );
         firstPacket.set( packet );
      }

      // One header read per call; while the header is incomplete, false is returned. parseHeader
      // runs once, when the header fills, and later calls skip this block.
      if ( packet.m_bufferHeader.hasRemaining() ) {
         int nRecv = inputChannel.read( packet.m_bufferHeader );

         if ( nRecv == -1 ) {
            throw new ClosedChannelException();
         }
         if ( packet.m_bufferHeader.hasRemaining() ) {
            return false;
         }
         // header complete
         packet.parseHeader();
      }

      ByteBuffer theBuffer;
      do {
         theBuffer = packet.m_ByteBufferList.get( packet.m_nCurrentByteBuffer );
         int nRecv = inputChannel.read( theBuffer );

         if ( nRecv == -1 ) {
            throw new ClosedChannelException();
         }
         // No data available now; false is returned and the buffer's position is kept for the next
         // call.
         if ( nRecv == 0 ) {
            break;
         }
         packet.m_nBytesLeftToRecv -= nRecv;
         // Only an exact count of zero ends the packet. A buffer filled short of that is flipped
         // for reading, and the index moves to the next buffer.
         if ( packet.m_nBytesLeftToRecv == 0 ) { // packet complete
            theBuffer.flip(); // flip last buffer
            return true;
         } else if ( theBuffer.position() == theBuffer.limit() ) {
            theBuffer.flip(); // flip full buffer
            ++packet.m_nCurrentByteBuffer; // continue with next
         }
      } while ( theBuffer.position() == 0 ); // a full buffer was flipped: read on into the next

      logger.trace( "returning false with still " + packet.m_nBytesLeftToRecv + " bytes to receive" );
      return false;
   }

   @Override
   public boolean receiveNextPacket( AtomicReference<IPacket> nextPacket ) throws IOException {
      // Always false; no further packet is produced here.
      return false;
   }

}
