/*
 * Error record with a completion handler id, an integer error code and a message, serialised at
 * indices 0 to 2 under DispatchInfoErrorIds.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class DispatchInfoError implements IRecord
{

    /**
     * Same-named field as in DispatchInfoResult, DispatchInfoInvoke and DispatchInfoInvokeS.
     */
    public int completionHandlerId = 0;

    public int errorCode = 0;

    public String errorMsg = new String();

    /**
     * Fields are read in the order they are inserted; reordering one side breaks the other.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        completionHandlerId = pe.extractInt(0, null);
        errorCode = pe.extractInt(1, null);
        errorMsg = pe.extractString(2, null);

        pe.leaveScope();

    }

    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertInt(0, completionHandlerId);
        pi.insertInt(1, errorCode);
        pi.insertString(2, errorMsg);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return DispatchInfoErrorIds.Field.Names;
    }

	/**
	 * Message is quoted; a null message shows as null inside the quotes.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchInfoError(\n");
		sb.append(" completionHandlerId = ");sb.append(completionHandlerId);
		sb.append(", ");
		sb.append(" errorCode = ");sb.append(errorCode);
		sb.append(", ");
		sb.append(" errorMsg = ");sb.append("\"");sb.append(errorMsg);sb.append("\"");
		sb.append(")");
		return sb.toString();
   }
}
