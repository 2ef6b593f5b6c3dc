package com.ixvovex.armi.core;

/**
 * NotImplementedException : The functionality for an a-rmi method is not implemented
 */
public class NotImplementedException extends UnsupportedOperationException {
     /**
      * A subclass of UnsupportedOperationException, so it is unchecked and callers need not
      * declare it.
      */
     public NotImplementedException(String strMessage) {
         super(strMessage);
     }
}
