/*
 * Holds the outcome of a resolve step: a signed code, a string whose meaning depends on that code,
 * and an error number from the remote side. Positive codes are redirects, 0 is success and
 * negative codes are failures. The no-argument constructor starts at InternalError, so a result
 * nobody filled reads as a failure.
 */
package com.ixvovex.armi.core;

class ResourceResult {
    public class ResultCodes {
        static final int RedirectInternal = +2;
        static final int Redirect         = +1;
        static final int NoError          = 0;
        static final int InternalError   = -1;
        static final int Timeout         = -2;
        static final int ParseError      = -3;
        static final int SocketClosed    = -4;
        static final int SocketError     = -5;
        static final int ProtocolError   = -6;
        static final int VersionMismatch = -7;
        static final int ResourceNotFound= -8;
        static final int EncodingNotFound= -9;
        static final int RemoteError     = -10;
    };

    public int resultCode;    // result code (See ResultCode)
    public String strData; // redirect URI if redirect, message if Error or value depending on connectionState otherwise
    public int remoteCode;    // remote code when resultCode == RemoteError
    
    ResourceResult() {
        resultCode = ResultCodes.InternalError;
        strData = "unknown error";
        remoteCode = 0;
    }

    /**
     * remoteCode is 0 here because only a remote rejection carries a remote error number.
     */
    ResourceResult(int _nCode, String _strData) {
        resultCode = _nCode;
        strData = _strData;
        remoteCode = 0; 
    }

    ResourceResult(int _nCode, String _strData, int _remoteCode) {
        resultCode = _nCode;
        strData = _strData;
        remoteCode = _remoteCode;
    }
}
