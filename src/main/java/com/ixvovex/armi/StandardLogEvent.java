/*
 * Records one remote method call for logging: the object and method names, a start time, named
 * input and output arguments stored as JSON text fragments, and an optional error message. Callers
 * add arguments through the typed add methods, which choose the input or output map via getArgMap.
 * They then call finish, which stamps the end time and hands the event to its StandardEventLogger.
 * toString assembles the stored fragments into a nested JSON object keyed first by object name and
 * then by method name.
 */
package com.ixvovex.armi;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public class StandardLogEvent implements ILogEvent {

    private final String objectName;
    private final String methodName;
    private final Instant beginTime;

    /**
     * The start time is taken here, so duration counts from construction. endTime equals beginTime
     * until finish runs, which gives a zero duration before that.
     */
    public StandardLogEvent( StandardEventLogger logger, String objectName, String methodName) {
        this.logger = logger;
        this.objectName = objectName;
        this.methodName = methodName;
        this.beginTime = Instant.now();
        this.endTime = beginTime;
    }
    private StandardEventLogger logger;

    private Instant endTime;
    /**
     * asJsonString inserts the values of both maps into its output verbatim, so every adder stores
     * an already formatted fragment, never a raw value. A second add with the same name and
     * direction replaces the earlier value.
     */
    private final Map<String, String> inputArguments = new java.util.HashMap<>();
    private final Map<String, String> outputArguments = new java.util.HashMap<>();
    /**
     * An empty message means no error was recorded; toString tests isEmpty to choose between the
     * error and output sections.
     */
    private String errorMessage = new String();

    /**
     * Routes every adder to the input or output map. Any other Direction constant throws a
     * RuntimeException, and nothing is stored.
     */
    private Map<String, String> getArgMap( Direction direction) {
        switch( direction ) {
            case INPUT: return getInputArguments();
            case OUTPUT: return getOutputArguments();
            default: throw new RuntimeException( "invalid direction");
        }
    }

    @Override
    public void addString( Direction direction, String name, String val) {
        // Unlike the numeric adders, strings pass through StringUtils.escapeStringToJson, because
        // their text is later embedded into the JSON unchanged.
        getArgMap( direction).put( name, StringUtils.escapeStringToJson(val));
    }

    @Override
    public void addBool( Direction direction, String name, boolean val) {
        getArgMap( direction).put( name, val ? "true" : "false");
    }

    @Override
    public void addByte( Direction direction, String name, byte val) {
        getArgMap( direction).put( name,  "" + val);
    }

    @Override
    public void addShort( Direction direction, String name, short val) {
        getArgMap( direction).put( name, "" + val);
    }

    @Override
    public void addInt( Direction direction, String name, int val) {
        getArgMap( direction).put( name, "" + val);
    }

    @Override
    public void addLong( Direction direction, String name, long val) {
        getArgMap( direction).put( name, "" + val);
    }

    @Override
    public void addFloat( Direction direction, String name, float val) {
        getArgMap( direction).put( name, "" + val);
    }

    @Override
    public void addDouble( Direction direction, String name, double val) {
        getArgMap( direction).put( name, "" + val);
    }

    @Override
    public void addAny(Direction direction, String name, Object val) {
        // A null value is stored as the JSON literal null; otherwise the object's toString is
        // taken as is.
        getArgMap( direction).put( name, (val == null ? "null" : val.toString()));
    }

    @Override
    public void addRecord(Direction direction, String name, IRecord val) {
        getArgMap( direction).put( name, (val == null ? "null" : val.toString()));
    }

    @Override
    public void addObject(Direction direction, String name, IObject val) {
        // Objects are logged by their local object id rather than by content, e.g. an object whose
        // id is 42 is stored as 42.
        getArgMap( direction).put( name, (val == null ? "null" : "" + val.getLocalObjectId()));
    }

    @Override
    public void addStringSequence( Direction direction, String name, String[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        // An empty array skips the loop and yields []. A null array fails at val.length with a
        // NullPointerException.
        if( val.length >  0 ) {
            for( int i = 0 ; ; ) {
                sb.append( StringUtils.escapeStringToJson( val[i]));
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addBoolSequence( Direction direction, String name, boolean[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        if( val.length >  0 ) {
            for( int i = 0 ; ; ) {
                sb.append( val[i] ? "true" : "false");
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addByteSequence( Direction direction, String name, byte[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "{ \"length\" : ");
        sb.append( "" + val.length);
        // Byte arrays are summarized by length only, with a fixed placeholder for the content; a
        // 5-byte array becomes { "length" : 5, "bytes" : "..."}.
        sb.append( ", \"bytes\" : \"...\"}");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addShortSequence( Direction direction, String name, short[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        if( val.length >  0 ) {
            for( int i = 0 ; ; ) {
                sb.append( "" + val[i]);
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addIntSequence( Direction direction, String name, int[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        if( val.length >  0 ) {
            // For {1, 2, 3}: append 1, i=1, comma; append 2, i=2, comma; append 3, i=3 reaches the
            // length and breaks. This gives [1, 2, 3], with commas only between items.
            for( int i = 0 ; ; ) {
                sb.append( "" + val[i]);
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addLongSequence( Direction direction, String name, long[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        if( val.length >  0 ) {
            for( int i = 0 ; ; ) {
                sb.append( "" + val[i]);
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addFloatSequence( Direction direction, String name, float[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        if( val.length >  0 ) {
            for( int i = 0 ; ; ) {
                sb.append( "" + val[i]);
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addDoubleSequence( Direction direction, String name, double[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        if( val.length >  0 ) {
            for( int i = 0 ; ; ) {
                sb.append( "" + val[i]);
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addAnySequence(Direction direction, String name, Object[] val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        if( val.length >  0 ) {
            for( int i = 0 ; ; ) {
                Object theVal = val[i];
                // Elements are rendered by toString with no escaping; null elements become null.
                sb.append( theVal == null ? "null" : theVal.toString());
                i++;
                if( i >= val.length )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    @Override
    public void addRecordSequence( Direction direction, String name, List<? extends IRecord> val) {
        StringBuilder sb = new StringBuilder();
        sb.append( "[");
        // This is the same separator loop, driven by size and get(i) over a List instead of an
        // array.
        if( val.size() >  0 ) {
            for( int i = 0 ; ; ) {
                IRecord theVal = val.get( i);
                sb.append( theVal == null ? "null" : theVal.toString());
                i++;
                if( i >= val.size() )
                    break;
                sb.append( ", ");
            }
        }
        sb.append( "]");
        getArgMap( direction).put( name, sb.toString());
    }

    /**
     * Joins the entries into a JSON object as "key" : value, with the value inserted unescaped.
     * count is compared with size so that commas fall only between entries. Entry order follows
     * HashMap iteration, not insertion order. An empty map yields the literal null instead of {}.
     */
    public static String asJsonString( Map<String,String> arguments ) {
        if( arguments.size() > 0 ) {
            StringBuilder sb = new StringBuilder();
            sb.append( "{");
            int count = 0;
            for( java.util.Map.Entry<String,String> entry : arguments.entrySet()) {
                sb.append( "\"");
                sb.append( entry.getKey());
                sb.append( "\" : ");
                sb.append( entry.getValue());
                count++;
                if( count < arguments.size()) {
                    sb.append( ", ");
                }
            }
            sb.append( "}");
            return sb.toString();
        }
        return "null";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "{");
            sb.append( "\"");
            sb.append( objectName);
            sb.append( "\" : {");
                sb.append( "\"");
                sb.append( methodName);
                sb.append( "\" : {");
                    sb.append( "\"duration\" : ");
                    sb.append( "" + getDuration().toMillis());
                    sb.append( ", ");
                    sb.append( "\"input\" : ");
                    sb.append( asJsonString( inputArguments));
                    sb.append( ", ");
                 // When an error was recorded, output arguments are left out entirely, even if
                 // some were added.
                 if( !errorMessage.isEmpty()) {
                    sb.append( "\"error\" : ");
                    sb.append( StringUtils.escapeStringToJson( errorMessage));
                 } else {
                    sb.append( "\"output\" : ");
                    sb.append( asJsonString( outputArguments));
                 }
            sb.append( "}");
        sb.append( "}");
        sb.append( "}");
        return sb.toString();
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }
    @Override
    public Instant getBeginTime() {
        return beginTime;
    }

    @Override
    public Instant getEndTime() {
        return endTime;
    }

    @Override
    public void addError(Exception ex) {
        // Stores the exception's toString, which is the class name plus the message. A later call
        // overwrites an earlier one.
        this.errorMessage = ex.toString();
    }

    @Override
    public void finish() {
        // endTime is set before this is passed to the logger, so the logger sees the final
        // duration. Without this call endTime stays at beginTime and the logger never receives the
        // event.
        endTime = Instant.now();
        logger.finishEvent( this);
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public Duration getDuration() {
        return Duration.between(beginTime, endTime);
    }

    @Override
    public Map<String, String> getInputArguments() {
        // Returns the live map, not a copy, so changes made by the caller alter what toString
        // emits.
        return inputArguments;
    }

    @Override
    public Map<String, String> getOutputArguments() {
        return outputArguments;
    }

}
