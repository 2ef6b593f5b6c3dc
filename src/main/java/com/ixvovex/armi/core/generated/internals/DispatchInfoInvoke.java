/*
 * Invoke record naming a target by object id and numeric method id plus a completion handler id,
 * serialised at indices 0 to 2 under DispatchInfoInvokeIds.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class DispatchInfoInvoke implements IRecord
{

    public int objectId = 0;

    /**
     * Numeric counterpart of DispatchInfoInvokeS.methodName.
     */
    public int methodId = 0;

    public int completionHandlerId = 0;

    /**
     * Overwrites all three ints in index order 0, 1, 2, matching insertSelf.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        objectId = pe.extractInt(0, null);
        methodId = pe.extractInt(1, null);
        completionHandlerId = pe.extractInt(2, null);

        pe.leaveScope();

    }

    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertInt(0, objectId);
        pi.insertInt(1, methodId);
        pi.insertInt(2, completionHandlerId);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return DispatchInfoInvokeIds.Field.Names;
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchInfoInvoke(\n");
		sb.append(" objectId = ");sb.append(objectId);
		sb.append(", ");
		sb.append(" methodId = ");sb.append(methodId);
		sb.append(", ");
		sb.append(" completionHandlerId = ");sb.append(completionHandlerId);
		sb.append(")");
		return sb.toString();
   }
}
