/*
 * Result record carrying only a completion handler id at index 0 under DispatchInfoResultIds.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class DispatchInfoResult implements IRecord
{

    public int completionHandlerId = 0;

    /**
     * A single field, so the scope holds one entry.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        completionHandlerId = pe.extractInt(0, null);

        pe.leaveScope();

    }

    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertInt(0, completionHandlerId);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return DispatchInfoResultIds.Field.Names;
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchInfoResult(\n");
		sb.append(" completionHandlerId = ");sb.append(completionHandlerId);
		sb.append(")");
		return sb.toString();
   }
}
