/*
 * Holds one framed message as a list of byte buffers behind an 8-byte header, and serves either
 * for sending or for receiving. A sending packet is filled through its inserter.
 * prepareCommitPacket then flips the body buffers, writes the header and puts it first in the
 * list, and commit drains the list to a channel over as many calls as it needs. A receiving packet
 * reads its header through parseHeader, which checks it and gets pool buffers for the body, then
 * exposes the body through the extractor.
 */
package com.ixvovex.armi.binenc;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.core.InternalException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Packet
  implements IPacket
{
  private static Logger logger = LoggerFactory.getLogger ( Packet.class );

  private   ICore            m_Core;   // link to core
  private   AnyIO            m_AnyIO;  // what to use for any IO
  private   ByteBufferPool   m_ByteBufferPool;

  private   int          m_Direction;       // sending or receiving
  private   boolean      m_bIsInitialized;

  PacketInserter     m_PacketInserter;
  PacketExtractor    m_PacketExtractor;

  List <ByteBuffer>  m_ByteBufferList;

  ByteBuffer         m_bufferHeader;

  static final int   Sending       = 1;
  static final int   Receiving     = 2;

  /**
   * Body bytes still expected after the header; stays -1 until parseHeader sets it.
   */
  int  m_nBytesLeftToRecv;

  /**
   * Stays -1 until a commit is prepared or a header is parsed; commit resumes writing from this
   * index.
   */
  int                m_nCurrentByteBuffer; // index of the buffer currently being processed in BB list

  int                m_PacketLen;
  byte               m_Major;
  byte               m_Minor;
  /**
   * Carries the CRC16 of the first six header bytes; it is not a free field.
   */
  short              m_Reserved;

  /**
   * Layout: 4-byte total length, major byte, minor byte, then a 2-byte CRC.
   */
  static final int   HeaderLength  = 8; // 8 bytes header (version is 0.1)
  static final byte  MajorVersion  = 0;
  static final byte  MinorVersion  = 1;

  Packet ( ICore theCore, AnyIO anyIO, IByteBufferAllocator byteBufferAllocator, ByteBufferPool byteBufferPool, int direction )
  {
    m_Core = theCore;
    m_AnyIO = anyIO;
    m_ByteBufferPool = byteBufferPool;
    m_Direction = direction;
    m_bIsInitialized = false;

    m_ByteBufferList = new ArrayList <> ();
    // The header buffer comes from the allocator, not the pool, so destroy keeps it out of the
    // pool's free.
    m_bufferHeader = byteBufferAllocator.allocate ( HeaderLength );

    m_PacketInserter = new PacketInserter ( this, m_AnyIO, theCore, byteBufferAllocator, m_ByteBufferPool, m_ByteBufferList );
    m_PacketExtractor = new PacketExtractor ( this, m_AnyIO, theCore, byteBufferAllocator );

    // A sending packet needs a body buffer at once; a receiving one is set up on first use in
    // getPacketExtractor.
    if ( m_Direction == Sending )
    {
      m_PacketInserter.addNewBuffer (); // we have a buffer so we can init.
      m_bIsInitialized = true;
    }

    m_nBytesLeftToRecv   = -1;

    m_nCurrentByteBuffer = -1;
}

  @Override
  public void flip ()
  {
    logger.trace ( "flip" );

    if ( m_Direction == Sending )
    {
      prepareCommitPacket ();
      m_bIsInitialized = false;
      m_Direction = Receiving;
    }
    else
    {
      assert m_Direction == Receiving;
      // The receiving side is flipped the same way and becomes a sending packet.
      prepareCommitPacket ();
      m_Direction = Sending;
    }
  } // flip

  @Override
  public IPacketExtractor getPacketExtractor ()
  {
    if ( m_Direction == Sending )
    {
      throw new InternalException ( "cannot extract from a package that is to be sent" );
    }
    if ( ! m_bIsInitialized ) { initReceive (); }
    return m_PacketExtractor;
  }

  @Override
  public IPacketInserter getPacketInserter ()
  {
    if ( m_Direction == Receiving )
    {
      throw new InternalException ( "cannot insert on a received package" );
    }
    return m_PacketInserter;
  } // getPacketInserter

  @Override
  public void destroy ()
  {
    if ( m_ByteBufferList.size () > 0 && m_ByteBufferList.get ( 0 ) == m_bufferHeader ) { m_ByteBufferList.remove ( 0 ); } // do not free the header
    m_ByteBufferPool.free ( m_ByteBufferList );
  }

  @Override
  public boolean preferMethodId ()
  {
    return true;
  }

  @Override
  public boolean commit ( WritableByteChannel outputChannel )
  {
    // The header sits at index 0 only after prepareCommitPacket, so the packet is prepared once
    // and later calls resume from the saved index.
    if ( m_ByteBufferList.get ( 0 ) != m_bufferHeader )
    {
      prepareCommitPacket ();
    }
    while ( m_nCurrentByteBuffer < m_ByteBufferList.size() )
    {
      ByteBuffer b = m_ByteBufferList.get ( m_nCurrentByteBuffer );  // 0 == header
      int nWritten;
      try
      {
        nWritten = outputChannel.write ( b );
        if ( nWritten == 0 ) { return false; } // just return, there's still data
        assert nWritten > 0;
        // A buffer written in full moves the cursor on; a partial write returns false and keeps
        // the buffer's position, so the next call continues mid-buffer.
        if ( ! b.hasRemaining() ) { m_nCurrentByteBuffer++; continue; }

        return false;
      }
      catch ( IOException ex )
      {
        // An I/O failure is not retried: it is logged and rethrown unchecked.
        logger.error ( ex.getMessage () );
        throw new RuntimeException ( "commit", ex );
      }
    }
    return true;  // we're done.
  }

  public void prepareCommitPacket ()
  {
    // Example: body buffers at positions 100 and 50 flip to limits 100 and 50, giving 100 + 50 + 8
    // = 158.
    m_PacketLen = 0;
    for ( int i = 0; i < m_ByteBufferList.size (); i ++ )
    {
      ByteBuffer b = m_ByteBufferList.get ( i );
      b.flip ();
      m_PacketLen += b.limit (); // normally = position
    }
    m_PacketLen += HeaderLength;
    // The header is written before it joins the list, and its place at index 0 also stops commit
    // from preparing again.
    commitHeader ();
    m_ByteBufferList.add ( 0, m_bufferHeader );

    m_nCurrentByteBuffer = 0;  // we are at the header...
  }

  private void initReceive ()
  {
    assert !m_bIsInitialized;
    m_PacketExtractor.initBuffers ( m_ByteBufferList );
    m_bIsInitialized = true;
  }

  void parseHeader ()
  {
    // Expects the header buffer to hold 8 received bytes; flip exposes them for reading.
    m_bufferHeader.flip();

    m_PacketLen = m_bufferHeader.getInt ();
    m_Major    = m_bufferHeader.get ();
    m_Minor    = m_bufferHeader.get ();
    m_Reserved = m_bufferHeader.getShort ();
    // The CRC covers the length and version bytes in the backing array, offsets 0 to 5, matching
    // how commitHeader computed it.
    short crc16 = CRC16.compute ( m_bufferHeader.array(), 6 );
    if ( m_Reserved != crc16 )
    {
      throw new RuntimeException ( "packet-header CRC invalid" );
    }
    if ( m_Major != MajorVersion || m_Minor != MinorVersion )
    {
      throw new RuntimeException ( "packet version mismatch, epxected '0.1' but got '" + m_Major + "." + m_Minor + "'" );
    }
    if ( m_PacketLen < HeaderLength )
    {
      throw new RuntimeException ( "packet length invalid, expected at least " + HeaderLength + " but got " + m_PacketLen );
    }
    // Example: a length of 158 leaves 150 body bytes, and the pool adds buffers for them to the
    // list.
    m_nBytesLeftToRecv   = m_PacketLen - HeaderLength;
    m_ByteBufferPool.alloc ( m_ByteBufferList, m_nBytesLeftToRecv );

    m_nCurrentByteBuffer = 0;
  }

  private void commitHeader ()
  {
    // clear resets the position so the fields land at offsets 0 to 7 every time.
    m_bufferHeader.clear ();
    m_bufferHeader.putInt   ( m_PacketLen ); // total length including header
    m_bufferHeader.put      ( MajorVersion );
    m_bufferHeader.put      ( MinorVersion );
    // The CRC is taken only after the first six bytes are in the array, and is kept in m_Reserved
    // as well.
    m_bufferHeader.putShort ( m_Reserved = CRC16.compute ( m_bufferHeader.array(), 6 ) );
    // Flipping leaves the 8 bytes ready to be written out.
    m_bufferHeader.flip ();
  }

} // class
