/*
 * Notify record naming the method by string, with object id at index 0 and method name at index 1
 * under DispatchInfoNotifySIds; it has no completion handler id.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class DispatchInfoNotifyS implements IRecord
{

    public int objectId = 0;

    public String methodName = new String();

    /**
     * Reads an int then a string, the same order insertSelf writes them.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        objectId = pe.extractInt(0, null);
        methodName = pe.extractString(1, null);

        pe.leaveScope();

    }

    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertInt(0, objectId);
        pi.insertString(1, methodName);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return DispatchInfoNotifySIds.Field.Names;
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchInfoNotifyS(\n");
		sb.append(" objectId = ");sb.append(objectId);
		sb.append(", ");
		sb.append(" methodName = ");sb.append("\"");sb.append(methodName);sb.append("\"");
		sb.append(")");
		return sb.toString();
   }
}
