/*
 * Dispatch envelope record holding a type byte and one sub-record for each dispatch kind: error,
 * result, notify, invoke, and the name-based notifyS and invokeS. Every sub-record is inserted and
 * extracted on every call, at indices 1 to 6 after the type at index 0, whatever the type value
 * is. Field names come from DispatchInfoIds.
 */
package com.ixvovex.armi.core.generated.internals;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class DispatchInfo implements IRecord
{

    /**
     * Written first at index 0; nothing in this class reads it to choose a sub-record.
     */
    public byte type =0;

    /**
     * Sub-records start as fresh instances, so a new DispatchInfo can be inserted without setting
     * any of them.
     */
    public DispatchInfoError error = new DispatchInfoError();

    public DispatchInfoResult result = new DispatchInfoResult();

    public DispatchInfoNotify notify = new DispatchInfoNotify();

    public DispatchInfoInvoke invoke = new DispatchInfoInvoke();

    public DispatchInfoNotifyS notifyS = new DispatchInfoNotifyS();

    public DispatchInfoInvokeS invokeS = new DispatchInfoInvokeS();

    /**
     * Each sub-record is replaced by the instance extractRecord returns for the given class.
     */
    public void extractSelf(IPacketExtractor pe )
    {
        pe.enterScope(getFieldNameScope());

        type = pe.extractByte(0, null);
        error = pe.extractRecord(1, null, DispatchInfoError.class);
        result = pe.extractRecord(2, null, DispatchInfoResult.class);
        notify = pe.extractRecord(3, null, DispatchInfoNotify.class);
        invoke = pe.extractRecord(4, null, DispatchInfoInvoke.class);
        notifyS = pe.extractRecord(5, null, DispatchInfoNotifyS.class);
        invokeS = pe.extractRecord(6, null, DispatchInfoInvokeS.class);

        pe.leaveScope();

    }

    /**
     * All six sub-records are always written, so each must be non-null or insertRecord receives
     * null.
     */
    public void insertSelf(IPacketInserter pi )
    {
        pi.enterScope(getFieldNameScope());

        pi.insertByte(0, type);
        pi.insertRecord(1, error);
        pi.insertRecord(2, result);
        pi.insertRecord(3, notify);
        pi.insertRecord(4, invoke);
        pi.insertRecord(5, notifyS);
        pi.insertRecord(6, invokeS);

        pi.leaveScope();

    }

    public String[] getFieldNameScope()
    {
        return DispatchInfoIds.Field.Names;
    }

	/**
	 * Nests each sub-record's own multi-line toString, printing null for a missing one.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchInfo(\n");
		sb.append(" type = ");sb.append(type);
		sb.append(", ");
		sb.append(" error = ");sb.append(error!=null?error.toString():"null");
		sb.append(", ");
		sb.append(" result = ");sb.append(result!=null?result.toString():"null");
		sb.append(", ");
		sb.append(" notify = ");sb.append(notify!=null?notify.toString():"null");
		sb.append(", ");
		sb.append(" invoke = ");sb.append(invoke!=null?invoke.toString():"null");
		sb.append(", ");
		sb.append(" notifyS = ");sb.append(notifyS!=null?notifyS.toString():"null");
		sb.append(", ");
		sb.append(" invokeS = ");sb.append(invokeS!=null?invokeS.toString():"null");
		sb.append(")");
		return sb.toString();
   }
}
