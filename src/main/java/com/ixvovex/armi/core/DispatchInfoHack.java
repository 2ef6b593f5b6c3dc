/*
 * Overrides DispatchInfo's extractSelf and insertSelf so the payload is a tagged union keyed by
 * the type field, using the tag values from DispatchInfoType. When reading, only the record field
 * matching the tag is assigned, and the other five keep whatever they held before. When writing,
 * only the record named by type is emitted, so a caller must set type and fill that record before
 * inserting. Both methods must keep the same cases in the same order, or a packet written by one
 * cannot be read by the other.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.core.generated.internals.DispatchInfo;
import com.ixvovex.armi.core.generated.internals.DispatchInfoError;
import com.ixvovex.armi.core.generated.internals.DispatchInfoIds;
import com.ixvovex.armi.core.generated.internals.DispatchInfoInvoke;
import com.ixvovex.armi.core.generated.internals.DispatchInfoInvokeS;
import com.ixvovex.armi.core.generated.internals.DispatchInfoNotify;
import com.ixvovex.armi.core.generated.internals.DispatchInfoNotifyS;
import com.ixvovex.armi.core.generated.internals.DispatchInfoResult;

/**
 * Handwritten (de)serialization of DispatchInfo: the type byte is written
 * first and only the record selected by it follows.
 */
public class DispatchInfoHack extends DispatchInfo {

    @Override
    public void extractSelf(IPacketExtractor pe) {
        // The type byte comes first and decides which single record follows. Record field ids must
        // match those used in insertSelf.
        type = pe.extractByte(DispatchInfoIds.Field.ID.type,null);
        // A byte that matches none of the six cases falls through the switch, so nothing more is
        // read and every record field stays as it was.
        switch (type) {
        // For example, a byte of -100 selects this case, and one DispatchInfoInvokeS is read under
        // the invokeS field id.
        case DispatchInfoType.typeInvokeS: {
            invokeS = pe.extractRecord(DispatchInfoIds.Field.ID.invokeS,null,DispatchInfoInvokeS.class);
            break;
        }
        case DispatchInfoType.typeInvoke: {
            invoke = pe.extractRecord(DispatchInfoIds.Field.ID.invoke,null,DispatchInfoInvoke.class);
            break;
        }
        case DispatchInfoType.typeNotifyS: {
            notifyS = pe.extractRecord(DispatchInfoIds.Field.ID.notifyS,null,DispatchInfoNotifyS.class);
            break;
        }
        case DispatchInfoType.typeNotify: {
            notify = pe.extractRecord(DispatchInfoIds.Field.ID.notify,null,DispatchInfoNotify.class);
            break;
        }
        case DispatchInfoType.typeResult: {
            result = pe.extractRecord(DispatchInfoIds.Field.ID.result,null,DispatchInfoResult.class);
            break;
        }
        case DispatchInfoType.typeError: {
            error = pe.extractRecord(DispatchInfoIds.Field.ID.error,null,DispatchInfoError.class);
            break;
        }
        }
    }
    
    @Override
    public void insertSelf(IPacketInserter pi) {
        // type must be set before this call, because both the tag byte and the choice of record
        // come from it.
        pi.insertByte(DispatchInfoIds.Field.ID.type, type);
        // For an unknown type, only the tag byte is written and no record follows.
        switch (type) {
        case DispatchInfoType.typeInvokeS: {
            pi.insertRecord(DispatchInfoIds.Field.ID.invokeS, invokeS);
            break;
        }
        case DispatchInfoType.typeInvoke: {
            pi.insertRecord(DispatchInfoIds.Field.ID.invoke, invoke);
            break;
        }
        case DispatchInfoType.typeNotifyS: {
            pi.insertRecord(DispatchInfoIds.Field.ID.notifyS, notifyS);
            break;
        }
        case DispatchInfoType.typeNotify: {
            pi.insertRecord(DispatchInfoIds.Field.ID.notify, notify);
            break;
        }
        case DispatchInfoType.typeResult: {
            pi.insertRecord(DispatchInfoIds.Field.ID.result, result);
            break;
        }
        case DispatchInfoType.typeError: {
            pi.insertRecord(DispatchInfoIds.Field.ID.error, error);
            break;
        }
        }
    }
    
}
