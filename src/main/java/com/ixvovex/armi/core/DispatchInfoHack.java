package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.core.generated.internals.DispatchInfo;
import com.ixvovex.armi.core.generated.internals.DispatchInfoError;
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
        // The type byte comes first and decides which single record follows. Record field ids 1 to
        // 6 must match those used in insertSelf.
        type = pe.extractByte(DispatchIds.Field.ID.Dispatch,null);
        // An unknown type reads no record and leaves all record fields untouched. DirectDispatch
        // then logs and drops the packet.
        switch (type) {
        case DispatchInfoType.typeInvokeS: {
            invokeS = pe.extractRecord(6,null,DispatchInfoInvokeS.class);
            break;
        }
        case DispatchInfoType.typeInvoke: {
            invoke = pe.extractRecord(4,null,DispatchInfoInvoke.class);
            break;
        }
        case DispatchInfoType.typeNotifyS: {
            notifyS = pe.extractRecord(5,null,DispatchInfoNotifyS.class);
            break;
        }
        case DispatchInfoType.typeNotify: {
            notify = pe.extractRecord(3,null,DispatchInfoNotify.class);
            break;
        }
        case DispatchInfoType.typeResult: {
            result = pe.extractRecord(2,null,DispatchInfoResult.class);
            break;
        }
        case DispatchInfoType.typeError: {
            error = pe.extractRecord(1,null,DispatchInfoError.class);
            break;
        }
        }
    }
    
    @Override
    public void insertSelf(IPacketInserter pi) {
        // Mirror of extractSelf: the same type byte first, then the same field id per type. A
        // mismatch would make the receiving side read the wrong record.
        pi.insertByte(DispatchIds.Field.ID.Dispatch, type);
        switch (type) {
        case DispatchInfoType.typeInvokeS: {
            pi.insertRecord(6, invokeS);
            break;
        }
        case DispatchInfoType.typeInvoke: {
            pi.insertRecord(4, invoke);
            break;
        }
        case DispatchInfoType.typeNotifyS: {
            pi.insertRecord(5, notifyS);
            break;
        }
        case DispatchInfoType.typeNotify: {
            pi.insertRecord(3, notify);
            break;
        }
        case DispatchInfoType.typeResult: {
            pi.insertRecord(2, result);
            break;
        }
        case DispatchInfoType.typeError: {
            pi.insertRecord(1, error);
            break;
        }
        }
    }
    
}
