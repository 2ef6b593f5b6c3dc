/*
 * Reads typed values out of a packet, each addressed by a numeric field id, with one method per
 * IPacketInserter method. Records read their own fields through IRecord.extractSelf, and the scope
 * calls bracket nested field names.
 */
package com.ixvovex.armi;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public interface IPacketExtractor {

    ICore getCore();

    IPacket getPacket();

    /**
     * The scope array has the same shape that IRecord.getFieldNameScope returns; leaveScope is the
     * matching exit.
     */
    void enterScope(String[] scope);

    void leaveScope();

	/**
	 * Each scalar and sequence extractor both returns the value and takes an AtomicReference
	 * holder; the base object extractor leaves its holder unused.
	 */
	String extractString(int id, AtomicReference<String> refValue);

	boolean extractBool(final int id, AtomicReference<Boolean> refValue);

	byte extractByte(final int id, AtomicReference<Byte> refValue);

	short extractShort(final int id, AtomicReference<Short> refValue);

	int extractInt(final int id, AtomicReference<Integer> refValue);

	long extractLong(final int id, AtomicReference<Long> refValue);

	float extractFloat(final int id, AtomicReference<Float> refValue);

	double extractDouble(final int id, AtomicReference<Double> refValue);

	Object extractAny(final int id, AtomicReference<Object> refValue);

	<E extends IRecord> E extractRecord(final int id, final E val, Class realClass);

	/**
	 * Object references arrive as remote objects from the core, and the caller's factory turns
	 * them into IObject instances, as BasePacketExtractor shows.
	 */
	IObject extractObject(final int id, AtomicReference<IObject> refValue, final IRemoteObjectFactory factory);

	String[] extractStringSequence(final int id, AtomicReference<String[]> var);

	boolean[] extractBoolSequence(final int id, AtomicReference<boolean[]> var);

	byte[] extractByteSequence(final int id, AtomicReference<byte[]> var);
	
	short[] extractShortSequence(final int id, AtomicReference<short[]> var);

	int[] extractIntSequence(final int id, AtomicReference<int[]> var);

	long[] extractLongSequence(final int id, AtomicReference<long[]> var);

	float[] extractFloatSequence(final int id, AtomicReference<float[]> var);

	double[] extractDoubleSequence(final int id, AtomicReference<double[]> var);

	Object[] extractAnySequence(final int id, AtomicReference<Object[]> var);

	<E extends IRecord> List<E> extractRecordSequence(final int id, List<E> val, Class realClass);

}
