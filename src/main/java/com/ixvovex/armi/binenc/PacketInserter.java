/*
 * Serializes values into a growing chain of ByteBuffers with no field tags or ids. Each insert
 * call appends its value in call order, so a reader must consume fields in the same order. Scalars
 * go straight into the current buffer when they fit; otherwise they are staged in a small temp
 * buffer and split across a buffer boundary. The length of each string or sequence is written
 * first, as an 8-byte long. Buffers come from the pool one at a time and are appended to the
 * caller's list, so addNewBuffer must run before the first insert, because the current buffer is
 * only set there.
 */
package com.ixvovex.armi.binenc;

import com.ixvovex.armi.BasePacketInserter;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRecord;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PacketInserter extends BasePacketInserter {

   private static Logger logger = LoggerFactory.getLogger(PacketInserter.class);

   private Packet m_Packet;
   private ICore m_Core;
   private AnyIO m_AnyIO;
   private IByteBufferAllocator m_ByteBufferAllocator;
   private ByteBufferPool m_ByteBufferPool;
   /**
    * Caller-supplied list that receives each buffer taken from the pool, in the order the buffers
    * are filled.
    */
   private List<ByteBuffer> m_ByteBufferList;
   /**
    * Buffer being written; null until addNewBuffer first runs, and replaced whenever it has no
    * room left.
    */
   private ByteBuffer m_CurrentBuffer;
   /**
    * Scratch space of 8 bytes, enough for any single scalar; it holds a value that must be split
    * across two buffers.
    */
   private ByteBuffer m_TempBuffer;
   private Charset m_utf8CharSet;

   /**
    * Byte widths of the primitives, e.g. Integer.SIZE 32 / Byte.SIZE 8 = 4.
    */
   private static final int sizeOfShort = Short.SIZE / Byte.SIZE;
   private static final int sizeOfInt = Integer.SIZE / Byte.SIZE;
   private static final int sizeOfLong = Long.SIZE / Byte.SIZE;
   private static final int sizeOfFloat = Float.SIZE / Byte.SIZE;
   private static final int sizeOfDouble = Double.SIZE / Byte.SIZE;


   PacketInserter( Packet packet, AnyIO anyIO, ICore theCore, IByteBufferAllocator byteBufferAllocator, ByteBufferPool byteBufferPool, List<ByteBuffer> byteBufferList ) {
      m_Packet = packet;
      m_Core = theCore;
      m_AnyIO = anyIO;
      m_ByteBufferAllocator = byteBufferAllocator;
      m_ByteBufferPool = byteBufferPool;
      m_ByteBufferList = byteBufferList;
      m_TempBuffer = byteBufferAllocator.allocate( sizeOfLong ); // largest useable datatype is long
      m_utf8CharSet = Charset.forName("UTF8");
   }

   @Override
   public ICore getCore() { return m_Core; }
   @Override
   public IPacket getPacket() { return m_Packet; }


   /**
    * Scopes leave no mark in the binary output, so entering and leaving one writes nothing.
    */
   @Override
   public void enterScope( String[] scopeArgNames ) {
      // Do nothing
   }

   @Override
   public void leaveScope() {
      // Do nothing
   }

   /**
    * Every length takes a full 8-byte long, so a 3-element byte sequence costs 8 header bytes
    * before its 3 data bytes.
    */
   private void putLength( long length ) {
      put( length );
   }

   /**
    * The id argument is ignored here and in every insert method; only the value is written.
    */
   @Override
   public void insertString( int id, String val ) {
      put( val );
   }


   @Override
   public void insertBool( int id, boolean val ) {
      put( val );
   }

   @Override
   public void insertByte( int id, byte val ) {
      put( val );
   }

   @Override
   public void insertShort( int id, short val ) {
      put( val );
   }

   @Override
   public void insertInt( int id, int val ) {
      put( val );
   }

   @Override
   public void insertLong( int id, long val ) {
      put( val );
   }

   @Override
   public void insertFloat( int id, float val ) {
      put( val );
   }

   @Override
   public void insertDouble( int id, double val ) {
      put( val );
   }

   @Override
   public void insertRecord( int id, IRecord val ) {
      // The record writes its own fields by calling back into this inserter, so a nested record is
      // laid out inline with no delimiter.
      val.insertSelf( this );
   }


   @Override
   public void insertRecordSequence( int id, List<? extends IRecord> val ) {
      // Count first, then each record's fields back to back.
      putLength( val.size() );

      for (int i = 0; i < val.size(); ++i ) {
         val.get(i).insertSelf( this );
      }

   }

   @Override
   public void insertStringSequence( int id, String[] val ) {
      putLength( val.length );

      for (int i = 0; i < val.length; ++i ) {
         put( val[i] );
      }
   }

   @Override
   public void insertBoolSequence( int id, boolean[] val ) {
      // Booleans become one byte each, 1 or 0, so the chunked byte copy can write them.
      byte[] bytes = new byte[val.length];

      for (int i = 0; i < val.length; ++i ) {
         bytes[i] = ( val[i] ) ? (byte)1 : (byte)0;
      }

      putLength( val.length );
      putBytes( bytes, val.length );

   }

   @Override
   public void insertByteSequence( int id, byte[] val ) {
      putLength( val.length );
      putBytes( val, val.length );
   }

   @Override
   public void insertShortSequence( int id, short[] val ) {
      putLength( val.length );

      int offset = 0;
      int lengthLeft = val.length;

      // Alternates two steps until every element is written: a bulk copy of as many whole elements
      // as fit, then one element through put, which can split it across the boundary. With 6 bytes
      // left and 4 shorts, 6/2 = 3 go in bulk and the fourth goes through put, which takes a new
      // buffer.
      while ( lengthLeft > 0 ) {
         int elemsToPut = m_CurrentBuffer.remaining() / sizeOfShort;
         if ( elemsToPut > lengthLeft ) {
            elemsToPut = lengthLeft;
         }

         // elemsToPut is zero when fewer bytes remain than one element needs; then only the split
         // step below runs.
         if ( elemsToPut > 0 ) {
            putCurrent( val, offset, elemsToPut );
            offset += elemsToPut;
            lengthLeft -= elemsToPut;
         }
         if ( lengthLeft > 0 ) {
            put( val[offset] );
            ++offset;
            --lengthLeft;
            assert( m_CurrentBuffer.hasRemaining() );
         }
      }
   }

   @Override
   public void insertIntSequence( int id, int[] val ) {
      putLength( val.length );

      int offset = 0;
      int lengthLeft = val.length;

      // Same loop as for shorts. With 10 bytes left and 5 ints, 10/4 = 2 are copied in bulk, the
      // third is split 2 bytes here and 2 in a new buffer, and the next pass copies the last two
      // there.
      while ( lengthLeft > 0 ) {
         int elemsToPut = m_CurrentBuffer.remaining() / sizeOfInt;
         if ( elemsToPut > lengthLeft ) {
            elemsToPut = lengthLeft;
         }

         if ( elemsToPut > 0 ) {
            putCurrent( val, offset, elemsToPut );
            offset += elemsToPut;
            lengthLeft -= elemsToPut;
         }
         if ( lengthLeft > 0 ) {
            put( val[offset] );
            ++offset;
            --lengthLeft;
            assert( m_CurrentBuffer.hasRemaining() );
         }
      }
   }

   @Override
   public void insertLongSequence( int id, long[] val ) {
      putLength( val.length );

      int offset = 0;
      int lengthLeft = val.length;

      // Same bulk-then-split loop, in 8-byte steps.
      while ( lengthLeft > 0 ) {
         int elemsToPut = m_CurrentBuffer.remaining() / sizeOfLong;
         if ( elemsToPut > lengthLeft ) {
            elemsToPut = lengthLeft;
         }

         if ( elemsToPut > 0 ) {
            putCurrent( val, offset, elemsToPut );
            offset += elemsToPut;
            lengthLeft -= elemsToPut;
         }
         if ( lengthLeft > 0 ) {
            put( val[offset] );
            ++offset;
            --lengthLeft;
            assert( m_CurrentBuffer.hasRemaining() );
         }
      }
   }

   @Override
   public void insertFloatSequence( int id, float[] val ) {
      putLength( val.length );

      int offset = 0;
      int lengthLeft = val.length;

      // Same bulk-then-split loop, in 4-byte steps.
      while ( lengthLeft > 0 ) {
         int elemsToPut = m_CurrentBuffer.remaining() / sizeOfFloat;
         if ( elemsToPut > lengthLeft ) {
            elemsToPut = lengthLeft;
         }

         if ( elemsToPut > 0 ) {
            putCurrent( val, offset, elemsToPut );
            offset += elemsToPut;
            lengthLeft -= elemsToPut;
         }
         if ( lengthLeft > 0 ) {
            put( val[offset] );
            ++offset;
            --lengthLeft;
            assert( m_CurrentBuffer.hasRemaining() );
         }
      }
   }

   @Override
   public void insertDoubleSequence( int id, double[] val ) {
      putLength( val.length );

      int offset = 0;
      int lengthLeft = val.length;

      // Same bulk-then-split loop, in 8-byte steps.
      while ( lengthLeft > 0 ) {
         int elemsToPut = m_CurrentBuffer.remaining() / sizeOfDouble;
         if ( elemsToPut > lengthLeft ) {
            elemsToPut = lengthLeft;
         }

         if ( elemsToPut > 0 ) {
            putCurrent( val, offset, elemsToPut );
            offset += elemsToPut;
            lengthLeft -= elemsToPut;
         }
         if ( lengthLeft > 0 ) {
            put( val[offset] );
            ++offset;
            --lengthLeft;
            assert( m_CurrentBuffer.hasRemaining() );
         }
      }
   }

   /**
    * Every caller reaches this only when the current buffer has no room left, so each buffer in
    * the list except the last ends up completely filled.
    */
   public void addNewBuffer() {
      m_CurrentBuffer = m_ByteBufferPool.allocAppendOne();
      m_ByteBufferList.add( m_CurrentBuffer );
   }


   /**
    * Copies the first length bytes of array in chunks, each as large as the current buffer's
    * remaining room, taking a new buffer whenever the current one is full. With 8 bytes and 3
    * left, 3 go here and 5 into a new buffer. A length of zero writes nothing and takes no buffer.
    */
   private void putBytes( byte[] array, int length ) {
      int nPut;
      if ( length > array.length ) {
         throw new RuntimeException( "length larger then bytearray length" );
      }

      for ( int offset = 0; offset < length; offset += nPut ) {
         if ( !m_CurrentBuffer.hasRemaining() ) {
            addNewBuffer();
         }
         nPut = length - offset;
         if ( nPut > m_CurrentBuffer.remaining() ) {
            nPut = m_CurrentBuffer.remaining();
         }
         m_CurrentBuffer.put( array, offset, nPut );
      }
   }


   private void putCurrent( byte[] src, int offset, int length ) {
      m_CurrentBuffer.put( src, offset, length );
   }

   /**
    * The slice starts at the current position but has big-endian order by default, so it is given
    * the parent's order. Writes through the view do not move the parent's position, which is
    * advanced by hand afterwards. Callers must ensure length elements fit.
    */
   private void putCurrent( short[] src, int offset, int length ) {
      ByteBuffer slice = m_CurrentBuffer.slice();
      slice.order( m_CurrentBuffer.order() );
      slice.asShortBuffer().put( src, offset, length );
      m_CurrentBuffer.position(m_CurrentBuffer.position() + length*sizeOfShort);
   }

   /**
    * Same slice-and-advance scheme, 4 bytes per element.
    */
   private void putCurrent( int[] src, int offset, int length ) {
      ByteBuffer slice = m_CurrentBuffer.slice();
      slice.order( m_CurrentBuffer.order() );
      slice.asIntBuffer().put( src, offset, length );
      m_CurrentBuffer.position(m_CurrentBuffer.position() + length*sizeOfInt);
   }

   /**
    * Same slice-and-advance scheme, 8 bytes per element.
    */
   private void putCurrent( long[] src, int offset, int length ) {
      ByteBuffer slice = m_CurrentBuffer.slice();
      slice.order( m_CurrentBuffer.order() );
      slice.asLongBuffer().put( src, offset, length );
      m_CurrentBuffer.position(m_CurrentBuffer.position() + length*sizeOfLong);
   }

   private void putCurrent( float[] src, int offset, int length ) {
      ByteBuffer slice = m_CurrentBuffer.slice();
      slice.order( m_CurrentBuffer.order() );
      slice.asFloatBuffer().put( src, offset, length );
      m_CurrentBuffer.position(m_CurrentBuffer.position() + length*sizeOfFloat);
   }

   private void putCurrent( double[] src, int offset, int length ) {
      ByteBuffer slice = m_CurrentBuffer.slice();
      slice.order( m_CurrentBuffer.order() );
      slice.asDoubleBuffer().put( src, offset, length );
      m_CurrentBuffer.position(m_CurrentBuffer.position() + length*sizeOfDouble);
   }



   /**
    * Writes the UTF-8 byte count, not the character count, then the bytes; a 2-character string
    * whose characters take 2 bytes each gets length 4.
    */
   void put( String val ) {
      byte[] utf8bytes = val.getBytes( m_utf8CharSet );
      int length = utf8bytes.length;
      putLength( length );
      putBytes( utf8bytes, length );
   }

   void put( boolean val ) {

      byte b = ( val ) ? (byte)1 : (byte)0;

      put( b );
   }

   /**
    * A single byte never needs splitting; a new buffer is taken only when the current one is full.
    */
   void put( byte val ) {
      if ( !m_CurrentBuffer.hasRemaining() ) {
         addNewBuffer();
      }

      m_CurrentBuffer.put( val );
   }

   /**
    * Fast path writes straight into the current buffer. Otherwise the value is encoded at the
    * start of m_TempBuffer after clear, and its first bytes go through putBytes, which fills what
    * remains here and continues in a new buffer.
    */
   void put( short val ) {
      if ( m_CurrentBuffer.remaining() >= sizeOfShort ) {
         m_CurrentBuffer.putShort( val );
      } else {
         m_TempBuffer.clear();
         m_TempBuffer.putShort( val );
         putBytes( m_TempBuffer.array(), sizeOfShort );
      }
   }

   /**
    * Same fit-or-split scheme, 4 bytes.
    */
   void put( int val ) {
      if ( m_CurrentBuffer.remaining() >= sizeOfInt ) {
         m_CurrentBuffer.putInt( val );
      } else {
         m_TempBuffer.clear();
         m_TempBuffer.putInt( val );
         putBytes( m_TempBuffer.array(), sizeOfInt );
      }
   }

   /**
    * Same fit-or-split scheme, 8 bytes; lengths also take this path.
    */
   void put( long val ) {
      if ( m_CurrentBuffer.remaining() >= sizeOfLong ) {
         m_CurrentBuffer.putLong(val);
      } else {
         m_TempBuffer.clear();
         m_TempBuffer.putLong( val );
         putBytes( m_TempBuffer.array(), sizeOfLong );
      }
   }

   void put( float val ) {
      if ( m_CurrentBuffer.remaining() >= sizeOfFloat ) {
         m_CurrentBuffer.putFloat(val);
      } else {
         m_TempBuffer.clear();
         m_TempBuffer.putFloat( val );
         putBytes( m_TempBuffer.array(), sizeOfFloat );
      }
   }

   void put( double val ) {
      if ( m_CurrentBuffer.remaining() >= sizeOfDouble ) {
         m_CurrentBuffer.putDouble( val );
      } else {
         m_TempBuffer.clear();
         m_TempBuffer.putDouble( val );
         putBytes( m_TempBuffer.array(), sizeOfDouble );
      }
   }

   /**
    * Encoding of an arbitrary object is delegated to AnyIO, which receives this inserter as the
    * destination.
    */
   void putAny(Object obj) {
      m_AnyIO.put(obj, this);
   }

   @Override
   public void insertAny( int id, Object val ) {
      putAny(val);
   }

   @Override
   public void insertAnySequence( int id, Object[] val ) {
      // Count first, then each element through AnyIO.
      putLength( val.length );

      for (int i = 0; i < val.length; ++i ) {
         putAny(val[i]);
      }

   }
}
