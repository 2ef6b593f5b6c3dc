/*
 * Reads packet fields from a JSON tree. Callers enter a scope with field names and call the typed
 * extract methods by index; each goes through extract, which turns the index into a key, applies a
 * getter to m_Active and wraps JSONException as InternalException. Nested records and record
 * sequences switch m_Active to the child object and push the child's scope, restoring both
 * afterwards. Byte sequences are read as Base64 text or as arrays of numbers, depending on the
 * flag.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.BasePacketExtractor;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.core.InternalException;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reading mirror of PacketInserter: each value is read from m_Active under the field name found at
 * index id of the name array on top of m_ScopeStack.
 */
public class PacketExtractor extends BasePacketExtractor {
    private static Logger logger = LoggerFactory.getLogger(PacketExtractor.class);

    private ICore       m_Core;
    private Packet      m_Packet;
    /**
     * The object that currently supplies fields; nested records swap it out and restore it
     * afterwards.
     */
    private JSONObject  m_Active;
    /**
     * Field-name arrays of the open scopes; the top one maps ids to keys, so pushes and pops must
     * pair.
     */
    private Stack<String[]>
                        m_ScopeStack;
    /**
     * Affects byte sequences only, choosing between Base64 text and arrays of numbers.
     */
    private boolean     bByteSequenceAsBase64String;

    /**
     * The scope stack starts empty, so a scope must be entered before any extract call.
     */
    PacketExtractor(ICore theCore, Packet thePacket, JSONObject active, boolean bByteSequenceAsBase64String) {
        m_Core = theCore; m_Packet = thePacket; m_Active = active; m_ScopeStack = new Stack<String[]>();
        this.bByteSequenceAsBase64String = bByteSequenceAsBase64String;
    }

    /**
     * Null when the extractor is built by PacketProtocol.loadRecord.
     */
    @Override
    public ICore getCore() {
        return m_Core;
    }

    @Override
    public IPacket getPacket() {
        return m_Packet;
    }

    @Override
    public void enterScope(String[] scopeArgNames) {
        m_ScopeStack.push(scopeArgNames);
    }

    /**
     * Each enterScope needs a matching leaveScope; leaving with no scope open throws
     * EmptyStackException.
     */
    @Override
    public void leaveScope() {
        m_ScopeStack.pop();
    }

    /**
     * Reads the value named by id with getter, which throws JSONException when the value is
     * missing or of another type; refValue, when given, receives the value too.
     */
    private <T> T extract(int id, AtomicReference<T> refValue, Function<String, T> getter) {
        try {
            T val = getter.apply(m_ScopeStack.peek()[id]);
            if (refValue != null)
                refValue.set(val);
            return val;
        }
        catch (JSONException ex) {
            logger.error("extract: " + ex);
            throw new InternalException("deserialization failed", ex);
        }
    }

    /**
     * Values that are not strings become their text, so the number 5 reads as "5".
     */
    @Override
    public String extractString(int id, AtomicReference<String> refValue) {
        // A null string was left out by the inserter, so a missing key reads back as null.
        return extract(id, refValue, name -> m_Active.isNull(name) ? null : m_Active.get(name).toString());
    }

    @Override
    public boolean extractBool(int id, AtomicReference<Boolean> refValue) {
        return extract(id, refValue, m_Active::getBoolean);
    }

    @Override
    public byte extractByte(int id, AtomicReference<Byte> refValue) {
        // Wider numbers wrap to the low byte: 300 reads as 44 and 255 as -1.
        return extract(id, refValue, name -> (byte)m_Active.getInt(name));
    }

    @Override
    public short extractShort(int id, AtomicReference<Short> refValue) {
        // Wider numbers wrap to the low 16 bits: 70000 reads as 4464.
        return extract(id, refValue, name -> (short)m_Active.getInt(name));
    }

    @Override
    public int extractInt(int id, AtomicReference<Integer> refValue) {
        return extract(id, refValue, m_Active::getInt);
    }

    @Override
    public long extractLong(int id, AtomicReference<Long> refValue) {
        return extract(id, refValue, m_Active::getLong);
    }

    @Override
    public float extractFloat(int id, AtomicReference<Float> refValue) {
        return extract(id, refValue, m_Active::getFloat);
    }

    @Override
    public double extractDouble(int id, AtomicReference<Double> refValue) {
        return extract(id, refValue, m_Active::getDouble);
    }

    @Override
    public Object extractAny(int id, AtomicReference<Object> refValue) {
        // opt never throws, so a missing key gives null rather than an error, and an explicit JSON
        // null comes back as JSONObject.NULL.
        return extract(id, refValue, m_Active::opt);
    }

    /**
     * Needs a no-argument constructor reachable through reflection; any failure becomes
     * InternalException.
     */
    private <E extends IRecord> E newRecord(Class realClass) {
        try {
            return (E)realClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException ex) {
            logger.error("extractRecord:", ex);
            throw new InternalException("extractRecord: ", ex);
        }
    }

    /**
     * The record's fields are read from their own object, inside the record's field-name scope,
     * as PacketInserter.insertRecord wrote them.
     */
    private <E extends IRecord> E extractSelf(E dest, JSONObject src) {
        // m_Active and the scope are swapped in and then restored in reverse order, so reads in
        // the enclosing record resume where they were.
        JSONObject prevActive = m_Active;
        m_Active = src;
        enterScope(dest.getFieldNameScope());
        dest.extractSelf(this);
        leaveScope();
        m_Active = prevActive;
        return dest;
    }

    /**
     * A supplied val is filled in place; otherwise realClass is instantiated. A missing or
     * non-object value fails as in extract.
     */
    @Override
    public <E extends IRecord> E extractRecord(int id, E val, Class realClass) {
        // The name is looked up in the enclosing scope, before the record's own scope is entered.
        return extract(id, null, name -> extractSelf(val != null ? val : this.<E>newRecord(realClass), m_Active.getJSONObject(name)));
    }

    @Override
    public <E extends IRecord> List<E> extractRecordSequence(int id, List<E> val, Class realClass) {
        return extract(id, null, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            // The caller's list is emptied and refilled in place, as the binary extractor does.
            List<E> list = (val != null) ? val : new ArrayList<E>();
            list.clear();
            for (int i = 0; i < jsonArray.length(); ++i)
                list.add(extractSelf(this.<E>newRecord(realClass), jsonArray.getJSONObject(i)));
            return list;
        });
    }

    @Override
    public String[] extractStringSequence(int id, AtomicReference<String[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            String[] list = new String[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = jsonArray.isNull(i) ? null : jsonArray.get(i).toString();
            return list;
        });
    }

    @Override
    public boolean[] extractBoolSequence(int id, AtomicReference<boolean[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            boolean[] list = new boolean[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = jsonArray.getBoolean(i);
            return list;
        });
    }

    @Override
    public byte[] extractByteSequence(int id, AtomicReference<byte[]> var) {
        // In Base64 mode the bytes arrive as one string, otherwise as an array of numbers.
        return extract(id, var, name -> {
            if (bByteSequenceAsBase64String)
                return Base64.getDecoder().decode(m_Active.getString(name));
            JSONArray jsonArray = m_Active.getJSONArray(name);
            byte[] list = new byte[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = (byte)jsonArray.getInt(i);
            return list;
        });
    }

    @Override
    public short[] extractShortSequence(int id, AtomicReference<short[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            short[] list = new short[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = (short)jsonArray.getInt(i);
            return list;
        });
    }

    @Override
    public int[] extractIntSequence(int id, AtomicReference<int[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            int[] list = new int[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = jsonArray.getInt(i);
            return list;
        });
    }

    @Override
    public long[] extractLongSequence(int id, AtomicReference<long[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            long[] list = new long[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = jsonArray.getLong(i);
            return list;
        });
    }

    @Override
    public float[] extractFloatSequence(int id, AtomicReference<float[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            float[] list = new float[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = jsonArray.getFloat(i);
            return list;
        });
    }

    @Override
    public double[] extractDoubleSequence(int id, AtomicReference<double[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            double[] list = new double[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = jsonArray.getDouble(i);
            return list;
        });
    }

    @Override
    public Object[] extractAnySequence(int id, AtomicReference<Object[]> var) {
        return extract(id, var, name -> {
            JSONArray jsonArray = m_Active.getJSONArray(name);
            Object[] list = new Object[jsonArray.length()];
            for (int i = 0; i < list.length; ++i)
                list[i] = jsonArray.opt(i);
            return list;
        });
    }
}
