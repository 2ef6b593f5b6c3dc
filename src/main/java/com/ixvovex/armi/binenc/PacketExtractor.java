/*
 * Reads values back out of a list of ByteBuffers, treating them as one continuous stream with a
 * single read cursor: the index m_nCurrentBuffer and the buffer m_CurrentBuffer. initBuffers must
 * be called before any read, because the cursor is only set there. A scalar is read straight from
 * the current buffer when it fits whole there; otherwise extractBytes copies it piece by piece
 * across the buffer boundary into m_TempBuffer. Sequences start with a long length that is checked
 * against the bytes left, then are bulk-copied through typed views. Records are built by
 * reflection and fill themselves through this same extractor, so nested reads share the cursor.
 */
package com.ixvovex.armi.binenc;

import com.ixvovex.armi.BasePacketExtractor;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.core.InternalException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class works together with class Packet to de-serialize a packet
class PacketExtractor extends BasePacketExtractor
{
    private static Logger logger = LoggerFactory.getLogger(PacketExtractor.class);
    private Packet m_Packet;
    private ICore m_Core;
    /**
     * Used only by getAny to read values of any type.
     */
    private AnyIO m_AnyIO;
    // Resource allocator for ByteBuffer
    private IByteBufferAllocator m_ByteBufferAllocator;
    /**
     * Set by initBuffers and read strictly front to back; the cursor never moves back to an
     * earlier buffer.
     */
    private List<ByteBuffer> m_ByteBufferList;
    /**
     * Index of m_CurrentBuffer in m_ByteBufferList; -1 means initBuffers has not been called yet.
     */
    private int m_nCurrentBuffer;
    /**
     * Buffer that every read takes from; its position is the read cursor inside the current
     * buffer.
     */
    private ByteBuffer m_CurrentBuffer;
    // Reusable CharsetDecoder
    private CharsetDecoder m_Decoder;
    // Reusable temporary buffer
    private ByteBuffer m_TempBuffer;
    // byte count for various types
    private static final int sizeOfShort = Short.SIZE / Byte.SIZE;
    private static final int sizeOfInt = Integer.SIZE / Byte.SIZE;
    /**
     * Eight bytes is the largest primitive size, so it sizes m_TempBuffer. It is also the
     * per-element minimum for string sequences, because each string starts with an 8-byte length.
     */
    private static final int sizeOfLong = Long.SIZE / Byte.SIZE;
    private static final int sizeOfFloat = Float.SIZE / Byte.SIZE;
    private static final int sizeOfDouble = Double.SIZE / Byte.SIZE;

    /**
     * Before initBuffers runs, m_CurrentBuffer is null, so any extract call fails until buffers
     * are supplied.
     */
    PacketExtractor(Packet packet, AnyIO anyIO, ICore theCore, IByteBufferAllocator byteBufferAllocator)
    {
        m_Packet = packet;
        m_AnyIO = anyIO;
        m_Core = theCore;
        m_ByteBufferAllocator = byteBufferAllocator;
        m_nCurrentBuffer = -1;
        // One decoder is made here and reused for every string; CharsetDecoder.decode(ByteBuffer)
        // resets it at the start of each call, so no state carries over between strings.
        Charset charset = Charset.forName("UTF8");
        m_Decoder = charset.newDecoder();
        // An 8-byte buffer, enough for any single primitive that straddles two buffers; it is
        // cleared and refilled on each use.
        m_TempBuffer = m_ByteBufferAllocator.allocate(sizeOfLong);
    }

    // Sets the buffers to extract from, starting at the first one
    // NOTE The buffers need to be rewound before being passed in to this method
    void initBuffers(List<ByteBuffer> byteBufferList){
        // The list must hold at least one buffer, since get(0) throws on an empty list. Reading
        // starts at each buffer's current position.
        m_ByteBufferList = byteBufferList;
        m_nCurrentBuffer = 0;
        m_CurrentBuffer = m_ByteBufferList.get(0);
    }


    @Override
    public ICore getCore()
    {
        return m_Core;
    }

    @Override
    public IPacket getPacket()
    {
        return m_Packet;
    }

    /**
     * Scopes need no handling here; all reads go on from the same cursor.
     */
    @Override
    public void enterScope(String[] scopeArgNames)
    {
    }

    @Override
    public void leaveScope()
    {
    }

    //---------------------------------------extract----------------------------------------------
    public <E extends IRecord> E extractRecord(int id, Class clazz) {
        E dest;
        try {
            // Class.newInstance needs an accessible no-argument constructor; an abstract class, an
            // interface, or a missing constructor ends up as InternalException after being logged.
            dest = (E)clazz.newInstance();
        } catch (InstantiationException ex){
            logger.error("extractRecord:", ex);
            throw new InternalException("extractRecord: ", ex);
        } catch (IllegalAccessException ex){
            logger.error("extractRecord:", ex);
            throw new InternalException("extractRecord: ", ex);
        }
        // The new record reads its own fields through this extractor, advancing the shared cursor.
        dest.extractSelf(this);
        return dest;
    }

    public <E extends IRecord> List<E> extractRecordSequence(int id, Class clazz) {
        // The raw long length is cast straight to int; a negative value makes the loop below run
        // zero times.
        int seqLen = (int)extractLength();
        List<E> recordList = new ArrayList<>();
        for (int i = 0; i < seqLen; ++i) {
            E specificRecordInstance = null;
            try {
                specificRecordInstance = (E)clazz.newInstance();
            } catch (InstantiationException ex){
                logger.error("extractRecordSequence:", ex);
                throw new InternalException("extractRecordSequence: ", ex);
            } catch (IllegalAccessException ex){
                logger.error("extractRecordSequence:", ex);
                throw new InternalException("extractRecordSequence: ", ex);
            }
            recordList.add(specificRecordInstance);
            // The record is added before it is filled, so the list keeps index i in step with the
            // loop counter.
            recordList.get(i).extractSelf(this);
        }
        return recordList;
    }

    //-----------------------binary extraction ----------------------//

    // lengths are encoded as a long
    private long extractLength()
    {
        return extractLong();
    }

    // reads a length and checks that the remaining packet data can hold that many elements
    private int extractSequenceLength(int elementSize)
    {
        long length = extractLength();
        // The remaining-bytes check stops a corrupt length from causing a huge allocation.
        // Example: with 20 bytes left and elementSize 8, 20 / 8 = 2, so a length of 3 throws while
        // 2 passes. Negative lengths and lengths above the int range are rejected before the cast.
        if (length < 0 || length > Integer.MAX_VALUE || length > remainingBytes() / elementSize)
            throw new IndexOutOfBoundsException("Length " + length + " exceeds remaining packet data");
        return (int)length;
    }

    // number of bytes left in the current and all following buffers
    private long remainingBytes()
    {
        // Sums the bytes left in the current buffer and in every buffer after it; buffers already
        // passed are not counted.
        long total = m_CurrentBuffer.remaining();
        for (int i = m_nCurrentBuffer + 1; i < m_ByteBufferList.size(); ++i)
            total += m_ByteBufferList.get(i).remaining();
        return total;
    }

    String extractString()
    {
        // The length counts UTF-8 bytes, not characters, so each element is checked as one byte.
        int lStringSize = extractSequenceLength(1);
        ByteBuffer stringBuffer = m_ByteBufferAllocator.allocate(lStringSize);
        extractBytes(stringBuffer, lStringSize);
        CharBuffer cbuf;
        try {
            // Malformed or unmappable UTF-8 raises CharacterCodingException, because a fresh
            // decoder reports errors rather than replacing them; that exception is rethrown as
            // InternalException.
            cbuf = m_Decoder.decode(stringBuffer);
        }
        catch (CharacterCodingException ex){
            logger.error("extractString:", ex);
            throw new InternalException("extractString: ", ex);
        }
        return cbuf.toString();
    }

    // moving to next buffer
    private void nextBuffer(){
        // Past the last buffer, List.get throws IndexOutOfBoundsException, so reading beyond the
        // data ends in that exception.
        ++m_nCurrentBuffer;
        m_CurrentBuffer = m_ByteBufferList.get(m_nCurrentBuffer);
    }
    
    boolean extractBool()
    {	
    	// Checking hasRemaining first lets a one-byte read begin right at a buffer boundary.
    	if (!m_CurrentBuffer.hasRemaining()) // current buffer used up, get next
    		nextBuffer();
    	byte b = m_CurrentBuffer.get();
    	// Only the byte value 1 gives true; any other byte, including 2, gives false.
    	return (b == 1);
    }

    byte extractByte()
    {
    	if (!m_CurrentBuffer.hasRemaining())
    		nextBuffer();
    	return m_CurrentBuffer.get();
    }

    short extractShort()
    {	
    	/* if not enough room in current buffer, extract into a temporary ByteBuffer
    	 * (and may result in another buffer-moving)
    	 */ 
    	if (m_CurrentBuffer.remaining() < sizeOfShort){
    		// clear resets position and limit so extractBytes can write from index 0; extractBytes
    		// flips it afterwards, ready for the get call.
    		m_TempBuffer.clear();
    		extractBytes(m_TempBuffer, sizeOfShort);
    		return m_TempBuffer.getShort();
    	} else 
    		return m_CurrentBuffer.getShort();
    }

    int extractInt()
    {	
    	// Same split path as extractShort, but four bytes may be spread over the current buffer
    	// and the ones after it.
    	if (m_CurrentBuffer.remaining() < sizeOfInt){
    		m_TempBuffer.clear();
    		extractBytes(m_TempBuffer, sizeOfInt);
    		return m_TempBuffer.getInt();
    	} else 
    		return m_CurrentBuffer.getInt();
    }

    long extractLong()
    {
    	// Lengths go through here too, so a length prefix may itself straddle two buffers.
    	if (m_CurrentBuffer.remaining() < sizeOfLong){
    		m_TempBuffer.clear();
    		extractBytes(m_TempBuffer, sizeOfLong);
    		return m_TempBuffer.getLong();
    	} else 
    		return m_CurrentBuffer.getLong();
    }

    float extractFloat()
    {
    	if (m_CurrentBuffer.remaining() < sizeOfFloat){
    		m_TempBuffer.clear();
    		extractBytes(m_TempBuffer, sizeOfFloat);
    		return m_TempBuffer.getFloat();
    	} else 
    		return m_CurrentBuffer.getFloat();
    }

    double extractDouble()
    {	
    	if (m_CurrentBuffer.remaining() < sizeOfDouble){
    		m_TempBuffer.clear();
    		extractBytes(m_TempBuffer, sizeOfDouble);
    		return m_TempBuffer.getDouble();
    	} else 
    		return m_CurrentBuffer.getDouble();
    }

    public String[] extractStringSequence(int id)
    {
        // Each string needs at least its 8-byte length prefix, so sizeOfLong bounds how many
        // strings the remaining data can hold.
        int lSequenceLength = extractSequenceLength(sizeOfLong);
        String[] stringArray = new String[lSequenceLength];
        for (int i = 0; i < lSequenceLength; ++i) {
            stringArray[i] = extractString();
        }
        return stringArray;
    }

    public boolean[] extractBoolSequence(int id)
    {
        int lSequenceLength = extractSequenceLength(1);
        // first extract to a byte buffer then extract booleans
        ByteBuffer b = m_ByteBufferAllocator.allocate(lSequenceLength);
        extractBytes(b, lSequenceLength);
        boolean boolArray[] = new boolean[lSequenceLength];
        byte[] byteArray = b.array(); // used directly, no longer used again
        for (int i = 0; i < lSequenceLength; ++i) {
            // Any nonzero byte counts as true here, unlike extractBool, which only accepts 1.
            boolArray[i] = (byteArray[i] != 0);
        }
        return boolArray;
    }

    public byte[] extractByteSequence(int id)
    {
        int lSequenceLength = extractSequenceLength(1);
        // extract into a byte buffer and return its backing array
        ByteBuffer b = m_ByteBufferAllocator.allocate(lSequenceLength);
        extractBytes(b, lSequenceLength);
        // The caller receives the allocator's backing array directly; the extractor keeps no
        // reference to it.
        return b.array();
    }

    public short[] extractShortSequence(int id)
    {
        int lSequenceLength = extractSequenceLength(sizeOfShort);
        short[] arrayVal = new short[lSequenceLength];
        
        // offset is the next array slot to fill and nLeft the count still to read; the loop runs
        // until nLeft is 0, moving to later buffers as each one runs dry.
        int offset = 0, nLeft = lSequenceLength;
        while (nLeft > 0) {
        	// if no full short remains in the current buffer, extract from separate buffers
        	// (and "moving on next buffer")
        	if (!m_CurrentBuffer.slice().asShortBuffer().hasRemaining()){
        		m_TempBuffer.clear();
        		extractBytes(m_TempBuffer, sizeOfShort);
        		arrayVal[offset] = m_TempBuffer.getShort();
        		++offset; --nLeft;
        	}
        	// Set aside a slice and wrap with a ShortBuffer; get shorts
            ByteBuffer slice = m_CurrentBuffer.slice();
            // A slice starts out big-endian, so the current buffer's byte order is copied to make
            // the bulk read decode values the same way getShort on that buffer does.
            slice.order(m_CurrentBuffer.order());
            ShortBuffer buf = slice.asShortBuffer();
            // Takes as many whole shorts as the buffer holds, capped at nLeft. Example: 7 bytes
            // left and 5 shorts wanted gives 3 here; the single spare byte then goes through the
            // split path on the next pass.
            int nToGet = buf.remaining();
            if (nToGet > nLeft)
            	nToGet = nLeft;
            buf.get(arrayVal, offset, nToGet);
            // positions moved forward
            offset += nToGet; nLeft -= nToGet;
            // The typed view has its own position, so the underlying buffer is advanced by hand,
            // counted in bytes.
            m_CurrentBuffer.position(m_CurrentBuffer.position()+nToGet*sizeOfShort);
        }
        
        return arrayVal;
    }

    public int[] extractIntSequence(int id)
    {
        int lSequenceLength = extractSequenceLength(sizeOfInt);
        int[] arrayVal = new int[lSequenceLength];
        
        int offset = 0, nLeft = lSequenceLength;
        while (nLeft > 0) {
        	// if no full int remains in current buffer, extract into separate buffer
        	if (!m_CurrentBuffer.slice().asIntBuffer().hasRemaining()){
        		m_TempBuffer.clear();
        		extractBytes(m_TempBuffer, sizeOfInt);
        		arrayVal[offset] = m_TempBuffer.getInt();
        		++offset; --nLeft;
        	}
        	// Set aside a slice and wrap with a IntBuffer; get ints
            ByteBuffer slice = m_CurrentBuffer.slice();
            slice.order(m_CurrentBuffer.order());
            IntBuffer buf = slice.asIntBuffer();
            int nToGet = buf.remaining();
            if (nToGet > nLeft)
            	nToGet = nLeft;
            buf.get(arrayVal, offset, nToGet);
            // positions moved forward
            offset += nToGet; nLeft -= nToGet;
            // Advances by nToGet * 4 bytes so the next read starts right after the copied ints.
            m_CurrentBuffer.position(m_CurrentBuffer.position()+nToGet*sizeOfInt);
        }
        
        return arrayVal;
    }

    public long[] extractLongSequence(int id)
    {
        int lSequenceLength = extractSequenceLength(sizeOfLong);
        long[] arrayVal = new long[lSequenceLength];
        
        int offset = 0, nLeft = lSequenceLength;

        while (nLeft > 0) {
           	// True when fewer than eight bytes are left in the current buffer, so the next long
           	// must be assembled across buffers.
           	if (!m_CurrentBuffer.slice().asLongBuffer().hasRemaining()){
        		m_TempBuffer.clear();
        		extractBytes(m_TempBuffer, sizeOfLong);
        		arrayVal[offset] = m_TempBuffer.getLong();
        		++offset; --nLeft;
        	}
            ByteBuffer slice = m_CurrentBuffer.slice();
            slice.order(m_CurrentBuffer.order());
            LongBuffer buf = slice.asLongBuffer();
            int nToGet = buf.remaining();
            if (nToGet > nLeft)
            	nToGet = nLeft;
            buf.get(arrayVal, offset, nToGet);
            offset += nToGet; nLeft -= nToGet;
            // Advances by nToGet * 8 bytes; without this step the next read would return the same
            // longs again.
            m_CurrentBuffer.position(m_CurrentBuffer.position()+nToGet*sizeOfLong);
         }
        
        return arrayVal;
     }

    public float[] extractFloatSequence(int id)
    {
        int lSequenceLength = extractSequenceLength(sizeOfFloat);
        float[] arrayVal = new float[lSequenceLength];
        
        int offset = 0, nLeft = lSequenceLength;
        while (nLeft > 0) {      
         	// Same pattern for floats: a partial float is assembled in m_TempBuffer, then whole
         	// floats are bulk-read with the current byte order.
         	if (!m_CurrentBuffer.slice().asFloatBuffer().hasRemaining()){
        		m_TempBuffer.clear();
         		extractBytes(m_TempBuffer, sizeOfFloat);
         		arrayVal[offset] = m_TempBuffer.getFloat();
         		++offset; --nLeft;
         	}
            ByteBuffer slice = m_CurrentBuffer.slice();
            slice.order(m_CurrentBuffer.order());
            FloatBuffer buf = slice.asFloatBuffer();
            int nToGet = buf.remaining();
            if (nToGet > nLeft)
            	nToGet = nLeft;
            buf.get(arrayVal, offset, nToGet);
            offset += nToGet; nLeft -= nToGet;
            m_CurrentBuffer.position(m_CurrentBuffer.position()+nToGet*sizeOfFloat);
         }
        
        return arrayVal;
     }

    public double[] extractDoubleSequence(int id)
    {
        int lSequenceLength = extractSequenceLength(sizeOfDouble);
        double[] arrayVal = new double[lSequenceLength];
        
        int offset = 0, nLeft = lSequenceLength;
        while (nLeft > 0) {       
          	// Same pattern for doubles: a double split across buffers is assembled in
          	// m_TempBuffer, then whole doubles are bulk-read.
          	if (!m_CurrentBuffer.slice().asDoubleBuffer().hasRemaining()){
        		m_TempBuffer.clear();
          		extractBytes(m_TempBuffer, sizeOfDouble);
          		arrayVal[offset] = m_TempBuffer.getDouble();
          		++offset; --nLeft;
          	}
        	ByteBuffer slice = m_CurrentBuffer.slice();
            slice.order(m_CurrentBuffer.order());
            DoubleBuffer buf = slice.asDoubleBuffer();
            int nToGet = buf.remaining();
            if (nToGet > nLeft)
            	nToGet = nLeft;
            buf.get(arrayVal, offset, nToGet);
            offset += nToGet; nLeft -= nToGet;
            m_CurrentBuffer.position(m_CurrentBuffer.position()+nToGet*sizeOfDouble);
         }
        
        return arrayVal;
    }
    
    private void extractBytes(ByteBuffer b, int size){
    	// extract "size" bytes, possibly part from the current buffer then from 
    	// next buffer, etc. (the function can be called with an empty current buffer)
    	byte backBytes[] = b.array();
    	int offset = 0, bytesLeft = size;
    	while (bytesLeft > 0){
    		// Advancing only when the current buffer is empty lets the copy start at a boundary
    		// and move through any number of buffers in turn.
    		if (!m_CurrentBuffer.hasRemaining()) // current used up
    			nextBuffer();
    		// "bytesToCopy" at most what remains in the current buffer
    		int bytesToCopy = m_CurrentBuffer.remaining();
    		if (bytesLeft < bytesToCopy)
    			bytesToCopy = bytesLeft;
    		// Example: size 8 with 3 bytes left copies 3 here, then on the next pass moves to the
    		// next buffer and copies the remaining 5.
    		m_CurrentBuffer.get(backBytes, offset, bytesToCopy);
    		offset += bytesToCopy; bytesLeft -= bytesToCopy;
    	}
    	// Setting position to size and then flipping leaves b with position 0 and limit size,
    	// ready for the caller's get.
    	b.position(size); // after the last buffer's position has been moved
    	b.flip(); 
    }

    // ------------------------------extractions with reference ------------------------------------------------

    @Override
    public String extractString(int id, AtomicReference<String> refValue)
    {
        // With no holder the value is just returned; otherwise it is stored in the holder and read
        // back from it, so both results match.
        if (refValue == null)
            return extractString();
        refValue.set(extractString());
        return refValue.get();
    }

    @Override
    public boolean extractBool(int id, AtomicReference<Boolean> refValue)
    {
        if (refValue == null)
            return extractBool();
        refValue.set(extractBool());
        return refValue.get();
    }

    @Override
    public byte extractByte(int id, AtomicReference<Byte> refValue)
    {
        if (refValue == null)
            return extractByte();
        refValue.set(extractByte());
        return refValue.get();

    }

    @Override
    public short extractShort(int id, AtomicReference<Short> refValue)
    {
        if (refValue == null)
            return extractShort();
        refValue.set(extractShort());
        return refValue.get();

    }

    @Override
    public int extractInt(int id, AtomicReference<Integer> refValue)
    {
        if (refValue == null)
            return extractInt();
        refValue.set(extractInt());
        return refValue.get();
    }

    @Override
    public long extractLong(int id, AtomicReference<Long> refValue)
    {
        if (refValue == null)
            return extractLong();
        refValue.set(extractLong());
        return refValue.get();
    }

    @Override
    public float extractFloat(int id, AtomicReference<Float> refValue)
    {
        if (refValue == null)
            return extractFloat();
        refValue.set(extractFloat());
        return refValue.get();
    }

    @Override
    public double extractDouble(int id, AtomicReference<Double> refValue)
    {
        if (refValue == null)
            return extractDouble();
        refValue.set(extractDouble());
        return refValue.get();
    }

    @Override
    public <E extends IRecord> E extractRecord(int id, E refValue, Class clazz)
    {
        // With no record given, a new instance is made; otherwise the caller's instance is filled
        // in place and returned.
        if (refValue == null)
            return extractRecord(id, clazz);
        refValue.extractSelf(this);
        return refValue;
    }

    @Override
    public String[] extractStringSequence(int id, AtomicReference<String[]> refValue)
    {
        if (refValue == null)
            return extractStringSequence(id);
        refValue.set(extractStringSequence(id));
        return refValue.get();
    }

    @Override
    public boolean[] extractBoolSequence(int id, AtomicReference<boolean[]> refValue)
    {
        if (refValue == null)
            return extractBoolSequence(id);
        refValue.set(extractBoolSequence(id));
        return refValue.get();
    }

    @Override
    public byte[] extractByteSequence(int id, AtomicReference<byte[]> refValue)
    {
        if (refValue == null)
            return extractByteSequence(id);
        refValue.set(extractByteSequence(id));
        return refValue.get();
    }

    @Override
    public short[] extractShortSequence(int id, AtomicReference<short[]> refValue)
    {
        if (refValue == null)
            return extractShortSequence(id);
        refValue.set(extractShortSequence(id));
        return refValue.get();
    }

    @Override
    public int[] extractIntSequence(int id, AtomicReference<int[]> refValue)
    {
        if (refValue == null)
            return extractIntSequence(id);
        refValue.set(extractIntSequence(id));
        return refValue.get();
    }

    @Override
    public long[] extractLongSequence(int id, AtomicReference<long[]> refValue)
    {
        if (refValue == null)
            return extractLongSequence(id);
        refValue.set(extractLongSequence(id));
        return refValue.get();
    }

    @Override
    public float[] extractFloatSequence(int id, AtomicReference<float[]> refValue)
    {
        if (refValue == null)
            return extractFloatSequence(id);
        refValue.set(extractFloatSequence(id));
        return refValue.get();
    }

    @Override
    public double[] extractDoubleSequence(int id, AtomicReference<double[]> refValue)
    {
        if (refValue == null)
            return extractDoubleSequence(id);
        refValue.set(extractDoubleSequence(id));
        return refValue.get();
    }

    @Override
    public <E extends IRecord> List<E> extractRecordSequence(int id, List<E> refValue, Class clazz)
    {
        if (refValue == null)
            return extractRecordSequence(id, clazz);
        else {
            // The caller's list is emptied and refilled, so any earlier entries are dropped and
            // the same list object is returned.
            refValue.clear();
        }
        // Same reading steps as the two-argument extractRecordSequence, but appending to the
        // caller's list.
        int seqLen = (int) extractLength();
        for (int i = 0; i < seqLen; ++i) {
            E specificRecordInstance = null;
            try {
                specificRecordInstance = (E) clazz.newInstance();
            } catch (InstantiationException ex) {
                logger.error("extractRecordSequence:", ex);
                throw new InternalException("extractRecordSequence: ", ex);
            } catch (IllegalAccessException ex) {
                logger.error("extractRecordSequence:", ex);
                throw new InternalException("extractRecordSequence: ", ex);
            }
            refValue.add(specificRecordInstance);
            refValue.get(i).extractSelf(this);
        }
        return refValue;
    }

    //---------------------------------extract any------------------------------------------
    Object getAny() {
        // Passes this extractor to m_AnyIO.get and returns the value it builds.
        return m_AnyIO.get(this);
    }

    @Override
    public Object extractAny(int id, AtomicReference<Object> refValue){
        if (refValue != null) {
            refValue.set(getAny());
            return refValue.get();
        } else {
            return getAny();
        }
    }

    Object[] extractAnySequence(int id){
        // Each value of any type is assumed to take at least one byte, which bounds the count
        // against the remaining data.
        int l = extractSequenceLength(1);
        Object[] array = new Object[l];
        for (int i = 0; i < l; ++i)
            array[i] = getAny();
        return array;
    }

    @Override
    public Object[] extractAnySequence(int id, AtomicReference<Object[]> refValue) {
        // Same wrapper pattern as the other overloads: a null holder returns the array directly,
        // otherwise the array is stored in the holder and returned from it.
        if (refValue == null)
            return extractAnySequence(id);
        refValue.set(extractAnySequence(id));
        return refValue.get();
    }
}
