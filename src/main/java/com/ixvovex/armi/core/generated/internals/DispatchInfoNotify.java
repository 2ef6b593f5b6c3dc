/*
 * Notify record with only an object id and a numeric method id, at indices 0 and 1 under
 * DispatchInfoNotifyIds; unlike DispatchInfoInvoke it has no completion handler id.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class DispatchInfoNotify implements IRecord
{

    public int objectId = 0;

    public int methodId = 0;

    /**
     * Overwrites both ints in index order, matching insertSelf.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        objectId = pe.extractInt(0, null);
        methodId = pe.extractInt(1, null);

        pe.leaveScope();

    }

    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertInt(0, objectId);
        pi.insertInt(1, methodId);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return DispatchInfoNotifyIds.Field.Names;
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchInfoNotify(\n");
		sb.append(" objectId = ");sb.append(objectId);
		sb.append(", ");
		sb.append(" methodId = ");sb.append(methodId);
		sb.append(")");
		return sb.toString();
   }
}
