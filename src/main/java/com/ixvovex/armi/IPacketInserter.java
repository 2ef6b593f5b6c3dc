/*
 * Writes typed values into an outgoing packet under numeric field ids, the write-side twin of
 * IPacketExtractor. Records write their own fields through IRecord.insertSelf.
 */
package com.ixvovex.armi;

import java.util.List;

public interface IPacketInserter {

    ICore getCore();

    IPacket getPacket();

    /**
     * Opens a field-name scope, such as a record's getFieldNameScope, until leaveScope.
     */
    void enterScope(String[] scope);

    void leaveScope();

	void insertString(final int id, final String val);

	void insertBool(final int id, final boolean val);

	void insertByte(final int id, final byte val);

	void insertShort(final int id, final short val);

	void insertInt(final int id, final int val);

	void insertLong(final int id, final long val);

	void insertFloat(final int id, final float val);

	void insertDouble(final int id, final double val);

	void insertAny(final int id, final Object val);

	void insertRecord(final int id, final IRecord val);

	/**
	 * BasePacketInserter hands objects to the core as skeleton objects rather than writing them
	 * itself.
	 */
	void insertObject(final int id, final IObject val);


	void insertStringSequence(final int id, final String[] val);

	void insertBoolSequence(final int id, final boolean[] val);

	void insertByteSequence(final int id, final byte[] val);
	
	void insertShortSequence(final int id, final short[] val);

	void insertIntSequence(final int id, final int[] val);

	void insertLongSequence(final int id, final long[] val);

	void insertFloatSequence(final int id, final float[] val);

	void insertDoubleSequence(final int id, final double[] val);

	void insertAnySequence(final int id, final Object[] val);

	void insertRecordSequence(final int id, final List<? extends IRecord> val);

}
