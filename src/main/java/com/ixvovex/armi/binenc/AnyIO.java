/*
 * Encodes and decodes dynamically typed values in a binary packet by prefixing each with a
 * one-byte type code. The constructor registers one IAnyIO handler per supported boxed scalar and
 * array type in two lookup maps. One map is keyed by Java class for writing, the other by type
 * code for reading. put writes the code and then delegates the payload to the handler chosen by
 * the value's exact runtime class. get reads the code back and lets the matching handler extract
 * the payload, so writer and reader must share the same registrations.
 */
package com.ixvovex.armi.binenc;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AnyIO {


    private static Logger logger = LoggerFactory.getLogger(AnyIO.class);

    /**
     * The handlers are inner, non-static classes that read the outer class's static type
     * constants, and the constructor instantiates them. Each pairs a Java class and a type code
     * with the PacketInserter and PacketExtractor calls for that type.
     */
    class BoolIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return Boolean.class;
        }
        /**
         * A scalar code equals the primitive code alone, because CT_Scalar is 0.
         */
        private byte pt = PT_Bool;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            pi.put( ((Boolean) obj).booleanValue());
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractBool();
        }
    }

    class BoolSeqIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            // The array is built only to obtain the boolean[] class object, so its length does not
            // matter.
            return (new boolean[2]).getClass();
        }
        /**
         * Sequence codes OR in CT_Sequence, e.g. PT_Bool 0x04 | 0x01 gives 0x05.
         */
        private byte pt = (PT_Bool | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            boolean[] arr = (boolean[])obj;
            pi.insertBoolSequence(0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractBoolSequence(0);
        }
    }


    class ByteIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return Byte.class;
        }
        private byte pt = PT_Byte;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            pi.put( ((Byte) obj).byteValue());
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractByte();
        }
    }

    class ByteSeqIO implements IAnyIO {

        @Override
        public Class getTypeClass() {
            return (new byte[1]).getClass();
        }
        private byte pt = (PT_Byte | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            byte[] arr = (byte[])obj;
            pi.insertByteSequence( 0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractByteSequence(0);
        }
    }


    class ShortIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return Short.class;
        }
        private byte pt = PT_Short;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            pi.put( ((Short) obj).shortValue());
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractShort();
        }
    }

    class ShortSeqIO implements IAnyIO {

        @Override
        public Class getTypeClass() {
            return (new short[1]).getClass();
        }
        private byte pt = (PT_Short | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            short[] arr = (short[])obj;
            pi.insertShortSequence(0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractShortSequence(0);
        }
    }


    class IntIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return Integer.class;
        }
        private byte pt = PT_Int;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            pi.put( ((Integer) obj).intValue());
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractInt();
        }
    }

    class IntSeqIO implements IAnyIO {

        @Override
        public Class getTypeClass() {
            return (new int[1]).getClass();
        }
        private byte pt = (PT_Int | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            int[] arr = (int[])obj;
            pi.insertIntSequence(0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractIntSequence(0);
        }
    }

    class LongIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return Long.class;
        }
        private byte pt = PT_Long;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            pi.put( ((Long) obj).longValue());
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractLong();
        }
    }

    class LongSeqIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return (new long[1]).getClass();
        }
        private byte pt = (PT_Long | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            long[] arr = (long[])obj;
            pi.insertLongSequence(0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractLongSequence(0);
        }
    }


    class FloatIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return Float.class;
        }
        private byte pt = PT_Float;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            pi.put( ((Float) obj).floatValue());
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractFloat();
        }
    }

    class FloatSeqIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return (new float[1]).getClass();
        }
        private byte pt = (PT_Float | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            float[] arr = (float[])obj;
            pi.insertFloatSequence(0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractFloatSequence(0);
        }
    }


    class DoubleIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return Double.class;
        }
        private byte pt = PT_Double;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            pi.put( ((Double) obj).doubleValue());
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractDouble();
        }
    }

    class DoubleSeqIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return (new double[0]).getClass();
        }
        private byte pt = (PT_Double | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            double[] arr = (double[])obj;
            pi.insertDoubleSequence(0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractDoubleSequence(0);
        }
    }


    class StringIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return String.class;
        }
        private byte pt = PT_String;

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            String v = (String)obj;
            pi.put(v);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractString();
        }
    }

    class StringSeqIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return (new String[0]).getClass();
        }
        private byte pt = (PT_String | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            String[] arr = (String[])obj;
            pi.insertStringSequence( 0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractStringSequence(0);
        }
    }


    /**
     * Registered for Object[] only. Because lookup is by exact class, a String[] goes to
     * StringSeqIO, while other reference arrays such as Integer[] find no handler.
     */
    class AnySeqIO implements IAnyIO {
        @Override
        public Class getTypeClass() {
            return (new Object[0]).getClass();
        }
        /**
         * PT_Any is 0, so this code is just CT_Sequence, 0x01. No scalar handler is registered
         * under code 0x00.
         */
        private byte pt = (PT_Any | CT_Sequence);

        @Override
        public byte getType() {
            return pt;
        }

        @Override
        public void put(Object obj, PacketInserter pi) {
            Object[] arr = (Object[])obj;
            pi.insertAnySequence( 0, arr);
        }

        @Override
        public Object get(PacketExtractor pe) {
            return pe.extractAnySequence(0);
        }

    }


    /**
     * add keeps these two indexes in step; the class map serves put and the code map serves get.
     */
    private Map<Class, IAnyIO> m_mapClazz2AnyIO = new HashMap<>();
    private Map<Byte, IAnyIO> m_mapPT2AnyIO = new HashMap<>();


    /**
     * Primitive codes sit above the two low bits, which are left for the container flag, e.g.
     * PT_String is 0x08 << 2 = 0x20 and its sequence code is 0x21.
     */
    private static final byte PT_Any = 0x00;
    private static final byte PT_Bool = 0x01 << 2;
    private static final byte PT_Byte = 0x02 << 2;
    private static final byte PT_Short = 0x03 << 2;
    private static final byte PT_Int = 0x04 << 2;
    private static final byte PT_Long = 0x05 << 2;
    private static final byte PT_Float = 0x06 << 2;
    private static final byte PT_Double = 0x07 << 2;
    private static final byte PT_String = 0x08 << 2;

    private static final byte CT_Scalar = 0x00;
    private static final byte CT_Sequence = 0x01;

    /**
     * Each handler class is registered once with a distinct class key and code, so neither map has
     * a collision.
     */
    public AnyIO() {
        add( new BoolIO());
        add( new ByteIO());
        add( new ShortIO());
        add( new IntIO());
        add( new LongIO());
        add( new FloatIO());
        add( new DoubleIO());
        add( new StringIO());

        add( new AnySeqIO());
        add( new BoolSeqIO());
        add( new ByteSeqIO());
        add( new ShortSeqIO());
        add( new IntSeqIO());
        add( new LongSeqIO());
        add( new FloatSeqIO());
        add( new DoubleSeqIO());
        add( new StringSeqIO());

    }

    /**
     * Lookup uses obj.getClass() exactly, so a subclass or an unregistered type throws a
     * RuntimeException before anything is written. A null obj throws a NullPointerException. get
     * depends on the type byte being written ahead of the payload.
     */
    void put( Object obj, PacketInserter pi) {
        Class clazz = obj.getClass();
        IAnyIO anyIO = m_mapClazz2AnyIO.get(clazz);
        if( anyIO == null ) {
            throw new RuntimeException( "AnyIO.put: unexpected type '" + obj.getClass() + "'");
        }
        pi.put( anyIO.getType());
        anyIO.put( obj, pi);
    }

    Object get( PacketExtractor pe) {
        // The type byte is read first and autoboxed to Byte for the map lookup. An unknown code
        // throws, and the byte stays consumed.
        byte t = pe.extractByte();
        IAnyIO anyIO = m_mapPT2AnyIO.get(t);
        if( anyIO == null ) {
            throw new RuntimeException( "AnyIO.put: unexpected primitive type '" + t + "'");
        }
        return anyIO.get( pe);
    }

    /**
     * A handler whose class or code is already registered replaces the earlier entry in that map.
     */
    void add( IAnyIO anyIO) {
        m_mapClazz2AnyIO.put( anyIO.getTypeClass(), anyIO);
        m_mapPT2AnyIO.put(anyIO.getType(), anyIO);
    }

}
