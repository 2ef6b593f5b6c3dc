/*
 * Invoke record that names the method by string instead of id, with object id and completion
 * handler id, serialised at indices 0 to 2 under DispatchInfoInvokeSIds.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class DispatchInfoInvokeS implements IRecord
{

    public int objectId = 0;

    /**
     * Sits at index 1, between the two int fields, so extract and insert both read or write a
     * string there.
     */
    public String methodName = new String();

    public int completionHandlerId = 0;

    /**
     * Extraction order must match insertSelf: int, string, int.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        objectId = pe.extractInt(0, null);
        methodName = pe.extractString(1, null);
        completionHandlerId = pe.extractInt(2, null);

        pe.leaveScope();

    }

    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertInt(0, objectId);
        pi.insertString(1, methodName);
        pi.insertInt(2, completionHandlerId);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return DispatchInfoInvokeSIds.Field.Names;
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchInfoInvokeS(\n");
		sb.append(" objectId = ");sb.append(objectId);
		sb.append(", ");
		sb.append(" methodName = ");sb.append("\"");sb.append(methodName);sb.append("\"");
		sb.append(", ");
		sb.append(" completionHandlerId = ");sb.append(completionHandlerId);
		sb.append(")");
		return sb.toString();
   }
}
