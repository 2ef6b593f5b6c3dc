/*
 * Writes a record's fields into an org.json object tree, one value per call, for the JSON
 * encoding. Each insert method takes a field id that indexes the name array on top of the scope
 * stack, and puts the value under that name in the active object. Nested records and record lists
 * swap in a fresh active object and push the child's name scope. They then let the child insert
 * itself, pop the scope, and attach the child object to the saved parent. Every JSONException is
 * logged and rethrown as an unchecked RuntimeException.
 */
package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.BasePacketInserter;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRecord;

import java.util.Base64;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketInserter extends BasePacketInserter {
    private static Logger logger = LoggerFactory.getLogger(PacketInserter.class);

    private ICore       m_Core;
    private Packet      m_Packet;
    /**
     * Object that the next insert writes into; insertRecord and insertRecordSequence replace it
     * while a child is written and restore the parent afterwards.
     */
    private JSONObject  m_Active;
    /**
     * Name arrays of the scopes entered so far. Only the top one is read, and an id is an index
     * into it, so an id beyond its length throws ArrayIndexOutOfBoundsException and an insert with
     * no scope entered throws EmptyStackException.
     */
    private Stack<String[]>
                        m_ScopeStack;
    /**
     * Chooses how byte arrays are written: as one Base64 string when true, as a JSON array of
     * numbers when false.
     */
    private boolean     bByteSequenceAsBase64String;

    // default-access constructor: PacketInserters are constructed within this package

    PacketInserter(ICore theCore, Packet thePacket, JSONObject active, boolean bByteSequenceAsBase64String) {
        // The packet and core are only held for the getters; storeRecord passes null for both.
        m_Core = theCore; m_Packet = thePacket; m_Active = active; m_ScopeStack = new Stack<String[]>();
        this.bByteSequenceAsBase64String = bByteSequenceAsBase64String;
    }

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
        // Each call must be paired with a leaveScope; the array is pushed by reference, not
        // copied.
        m_ScopeStack.push(scopeArgNames);
    }

    @Override
    public void leaveScope() {
        // Popping more scopes than were pushed throws EmptyStackException.
        m_ScopeStack.pop();
    }

    @Override
    public void insertString(int id, String val) {
        try {
            // A null val makes org.json remove the key instead of storing null, so the field is
            // absent from the output.
            m_Active.put(m_ScopeStack.peek()[id], val);
        }
        catch (JSONException ex) {
            logger.error("insertString: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertBool(int id, boolean bln) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], bln);
        }
        catch (JSONException ex) {
            logger.error("insertBool: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertByte(int id, byte bt) {
        try {
            // The byte is stored as its signed numeric value, so (byte)0xFF appears as -1.
            m_Active.put(m_ScopeStack.peek()[id], bt);
        }
        catch (JSONException ex) {
            logger.error("insertBool: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertShort(int id, short s) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], s);
        }
        catch (JSONException ex) {
            logger.error("insertShort: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertInt(int id, int i) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], i);
        }
        catch (JSONException ex) {
            logger.error("insertInt: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertLong(int id, long val) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], val);
        }
        catch (JSONException ex) {
            logger.error("insertLong: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertFloat(int id, float f) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], f);
        }
        catch (JSONException ex) {
            logger.error("insertFloat: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertDouble(int id, double d) {
        try {
            // org.json rejects NaN and infinite values with a JSONException, which is rethrown
            // here as a RuntimeException.
            m_Active.put(m_ScopeStack.peek()[id], d);
        }
        catch (JSONException ex) {
            logger.error("insertDouble: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertRecord(int id, IRecord src) {
        try {
            // The parent is saved so the child's fields go into their own object and the parent
            // can be restored afterwards.
            JSONObject prevActive = m_Active;
            m_Active = new JSONObject();

            // The child's own names replace the parent's while it inserts, so the child's ids
            // resolve against its own field list.
            enterScope(src.getFieldNameScope());
            src.insertSelf(this);
            // The scope must be popped before the put below, so that peek returns the parent's
            // names and id is a position in the parent's field list. Example: with parent names
            // {"name","child"} and id 1, the child object is stored under "child".
            leaveScope();

            prevActive.put(m_ScopeStack.peek()[id], m_Active);
            // Restoring the parent makes later inserts at this level land in the right object.
            m_Active = prevActive;
        }
        catch (JSONException ex) {
            logger.error("insertRecord: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertStringSequence(int id, String[] list) {
        try {
            // Elements are put by index, so the array keeps the source order; an empty source
            // gives an empty JSON array.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.length; ++i)
                jsonArray.put(i, list[i]);
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertStringSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertBoolSequence(int id, boolean[] list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.length; ++i)
                jsonArray.put(i, list[i]);
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertBoolSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertByteSequence(int id, byte[] list) {
    	// Example: bytes {1, 2, 3} become the string "AQID" in Base64 mode, or the array [1,2,3]
    	// otherwise.
    	if ( bByteSequenceAsBase64String ) {
	        String value = Base64.getEncoder().encodeToString(list);
	        // Reusing insertString puts the text under the same scoped name as any other string
	        // field.
	        this.insertString(id, value);
    	}
    	else {
	        try {
	            JSONArray jsonArray = new JSONArray();
	            for (int i = 0; i < list.length; ++i)
	                jsonArray.put(i, list[i]);
	            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
	        }
	        catch (JSONException ex) {
	            logger.error("insertBoolSequence: " + ex);
	            throw new RuntimeException("serialization failed", ex);
	        }
    	}
    }

    @Override
    public void insertShortSequence(int id, short[] list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.length; ++i)
                jsonArray.put(i, list[i]);
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertShortSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertIntSequence(int id, int[] list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.length; ++i)
                jsonArray.put(i, list[i]);
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertIntSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertLongSequence(int id, long[] list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.length; ++i)
                jsonArray.put(i, list[i]);
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertLongSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertFloatSequence(int id, float[] list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.length; ++i)
                jsonArray.put(i, list[i]);
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertFloatSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertDoubleSequence(int id, double[] list) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.length; ++i)
                jsonArray.put(i, list[i]);
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertStringSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertRecordSequence(int id, List<? extends IRecord> list) {
        try {
            JSONArray jsonArray = new JSONArray();

            // Each element is built in a fresh object assigned to m_Active, and the parent is
            // restored only after the loop.
            JSONObject prevActive = m_Active;

            for (int i = 0; i < list.size(); ++i) {
                IRecord src = list.get(i);
                m_Active = new JSONObject();

                // Each element pushes its own scope, so elements may have different field name
                // lists.
                enterScope(src.getFieldNameScope());
                src.insertSelf(this);
                leaveScope();

                jsonArray.put(i, m_Active);
            }

            // Restoring the parent before the put, with every element's scope already popped,
            // makes id resolve against the parent's names and stores the array in the parent
            // object. An empty list yields an empty array.
            m_Active = prevActive;
            m_Active.put(m_ScopeStack.peek()[id], jsonArray);
        }
        catch (JSONException ex) {
            logger.error("insertRecordSequence: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }        
    }

    @Override
    public void insertAny(int id, Object val) {
        try {
        	// not only throw an exception when object is not compatible,
        	// but how to serialize complex objects?
            m_Active.put(m_ScopeStack.peek()[id], val);
        }
        catch (JSONException ex) {
            logger.error("insertAny: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }

    @Override
    public void insertAnySequence(int id, Object[] val) {
        try {
            m_Active.put(m_ScopeStack.peek()[id], val); // FIXME: may not work for arbitrary sub-elt-types
        }
        catch (JSONException ex) {
            logger.error("insertAny: " + ex);
            throw new RuntimeException("serialization failed", ex);
        }
    }
}
