/*
 * Record of one method call on a named object. The typed add methods collect named arguments on
 * the input or output side, addError records a failure, and finish ends the event. Appenders then
 * read the argument maps, begin and end times, duration and error message.
 */
package com.ixvovex.armi;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public interface ILogEvent {

	/**
	 * Selects whether an added value goes to the input or the output argument map.
	 */
	public enum Direction { INPUT, OUTPUT }

	String getObjectName();
	String getMethodName();

	/**
	 * Argument values are exposed as strings, whatever type the add method took.
	 */
	Map<String, String> getInputArguments();
	Map<String, String> getOutputArguments();

	Instant getBeginTime();
	Instant getEndTime();
	Duration getDuration();

	String getErrorMessage();

	/**
	 * Each add method pairs a direction and an argument name with a value of one type; sequences
	 * take arrays, and records take a list.
	 */
	void addString(Direction direction, String name, String val);

	void addBool(Direction direction, String name, boolean val);

	void addByte(Direction direction, String name, byte val);

	void addShort(Direction direction, String name, short val);

	void addInt(Direction direction, String name, int val);

	void addLong(Direction direction, String name, long val);

	void addFloat(Direction direction, String name, float val);

	void addDouble(Direction direction, String name, double val);

	void addAny(Direction direction, String name, Object val);

	void addRecord(Direction direction, String name, IRecord val);

	void addObject(Direction direction, String name, IObject val);

	void addStringSequence(Direction direction, String name, String[] val);

	void addBoolSequence(Direction direction, String name, boolean[] val);

	void addByteSequence(Direction direction, String name, byte[] val);

	void addShortSequence(Direction direction, String name, short[] val);

	void addIntSequence(Direction direction, String name, int[] val);

	void addLongSequence(Direction direction, String name, long[] val);

	void addFloatSequence(Direction direction, String name, float[] val);

	void addDoubleSequence(Direction direction, String name, double[] val);

	void addAnySequence(Direction direction, String name, Object[] val);

	void addRecordSequence(Direction direction, String name, List<? extends IRecord> val);

	void addError(Exception ex);

	void finish();
}
