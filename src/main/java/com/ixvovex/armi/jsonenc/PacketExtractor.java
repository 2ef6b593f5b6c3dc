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
    private Stack<String[]>
                        m_ScopeStack;
    private boolean     bByteSequenceAsBase64String;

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

    @Override
    public void leaveScope() {
        m_ScopeStack.pop();
    }

    private String name(int id) {
        return m_ScopeStack.peek()[id];
    }

    private static <T> T result(AtomicReference<T> refValue, T val) {
        if (refValue != null)
            refValue.set(val);
        return val;
    }

    private static InternalException failed(String strWhat, JSONException ex) {
        logger.error(strWhat + ": " + ex);
        return new InternalException("deserialization failed", ex);
    }

    @Override
    public String extractString(int id, AtomicReference<String> refValue) {
        // A null string was left out by the inserter, so a missing key reads back as null.
        Object val = m_Active.opt(name(id));
        return result(refValue, (val == null || val == JSONObject.NULL) ? null : val.toString());
    }

    @Override
    public boolean extractBool(int id, AtomicReference<Boolean> refValue) {
        try {
            return result(refValue, m_Active.getBoolean(name(id)));
        }
        catch (JSONException ex) {
            throw failed("extractBool", ex);
        }
    }

    @Override
    public byte extractByte(int id, AtomicReference<Byte> refValue) {
        try {
            return result(refValue, (byte)m_Active.getInt(name(id)));
        }
        catch (JSONException ex) {
            throw failed("extractByte", ex);
        }
    }

    @Override
    public short extractShort(int id, AtomicReference<Short> refValue) {
        try {
            return result(refValue, (short)m_Active.getInt(name(id)));
        }
        catch (JSONException ex) {
            throw failed("extractShort", ex);
        }
    }

    @Override
    public int extractInt(int id, AtomicReference<Integer> refValue) {
        try {
            return result(refValue, m_Active.getInt(name(id)));
        }
        catch (JSONException ex) {
            throw failed("extractInt", ex);
        }
    }

    @Override
    public long extractLong(int id, AtomicReference<Long> refValue) {
        try {
            return result(refValue, m_Active.getLong(name(id)));
        }
        catch (JSONException ex) {
            throw failed("extractLong", ex);
        }
    }

    @Override
    public float extractFloat(int id, AtomicReference<Float> refValue) {
        try {
            return result(refValue, m_Active.getFloat(name(id)));
        }
        catch (JSONException ex) {
            throw failed("extractFloat", ex);
        }
    }

    @Override
    public double extractDouble(int id, AtomicReference<Double> refValue) {
        try {
            return result(refValue, m_Active.getDouble(name(id)));
        }
        catch (JSONException ex) {
            throw failed("extractDouble", ex);
        }
    }

    @Override
    public Object extractAny(int id, AtomicReference<Object> refValue) {
        return result(refValue, m_Active.opt(name(id)));
    }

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
        JSONObject prevActive = m_Active;
        m_Active = src;
        enterScope(dest.getFieldNameScope());
        dest.extractSelf(this);
        leaveScope();
        m_Active = prevActive;
        return dest;
    }

    @Override
    public <E extends IRecord> E extractRecord(int id, E val, Class realClass) {
        try {
            // The name is looked up in the enclosing scope, before the record's own scope is
            // entered.
            JSONObject src = m_Active.getJSONObject(name(id));
            return extractSelf(val != null ? val : this.<E>newRecord(realClass), src);
        }
        catch (JSONException ex) {
            throw failed("extractRecord", ex);
        }
    }

    @Override
    public <E extends IRecord> List<E> extractRecordSequence(int id, List<E> val, Class realClass) {
        try {
            JSONArray jsonArray = m_Active.getJSONArray(name(id));
            // The caller's list is emptied and refilled in place, as the binary extractor does.
            List<E> list = (val != null) ? val : new ArrayList<E>();
            list.clear();
            for (int i = 0; i < jsonArray.length(); ++i)
                list.add(extractSelf(this.<E>newRecord(realClass), jsonArray.getJSONObject(i)));
            return list;
        }
        catch (JSONException ex) {
            throw failed("extractRecordSequence", ex);
        }
    }

    private JSONArray array(int id, String strWhat) {
        try {
            return m_Active.getJSONArray(name(id));
        }
        catch (JSONException ex) {
            throw failed(strWhat, ex);
        }
    }

    @Override
    public String[] extractStringSequence(int id, AtomicReference<String[]> var) {
        JSONArray jsonArray = array(id, "extractStringSequence");
        String[] list = new String[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = jsonArray.isNull(i) ? null : jsonArray.optString(i);
        return result(var, list);
    }

    @Override
    public boolean[] extractBoolSequence(int id, AtomicReference<boolean[]> var) {
        JSONArray jsonArray = array(id, "extractBoolSequence");
        boolean[] list = new boolean[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = jsonArray.optBoolean(i);
        return result(var, list);
    }

    @Override
    public byte[] extractByteSequence(int id, AtomicReference<byte[]> var) {
        // In Base64 mode the bytes arrive as one string, otherwise as an array of numbers.
        if (bByteSequenceAsBase64String) {
            return result(var, Base64.getDecoder().decode(extractString(id, null)));
        }
        JSONArray jsonArray = array(id, "extractByteSequence");
        byte[] list = new byte[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = (byte)jsonArray.optInt(i);
        return result(var, list);
    }

    @Override
    public short[] extractShortSequence(int id, AtomicReference<short[]> var) {
        JSONArray jsonArray = array(id, "extractShortSequence");
        short[] list = new short[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = (short)jsonArray.optInt(i);
        return result(var, list);
    }

    @Override
    public int[] extractIntSequence(int id, AtomicReference<int[]> var) {
        JSONArray jsonArray = array(id, "extractIntSequence");
        int[] list = new int[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = jsonArray.optInt(i);
        return result(var, list);
    }

    @Override
    public long[] extractLongSequence(int id, AtomicReference<long[]> var) {
        JSONArray jsonArray = array(id, "extractLongSequence");
        long[] list = new long[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = jsonArray.optLong(i);
        return result(var, list);
    }

    @Override
    public float[] extractFloatSequence(int id, AtomicReference<float[]> var) {
        JSONArray jsonArray = array(id, "extractFloatSequence");
        float[] list = new float[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = jsonArray.optFloat(i);
        return result(var, list);
    }

    @Override
    public double[] extractDoubleSequence(int id, AtomicReference<double[]> var) {
        JSONArray jsonArray = array(id, "extractDoubleSequence");
        double[] list = new double[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = jsonArray.optDouble(i);
        return result(var, list);
    }

    @Override
    public Object[] extractAnySequence(int id, AtomicReference<Object[]> var) {
        JSONArray jsonArray = array(id, "extractAnySequence");
        Object[] list = new Object[jsonArray.length()];
        for (int i = 0; i < list.length; ++i)
            list[i] = jsonArray.opt(i);
        return result(var, list);
    }
}
