/*
 * Numbers the error entry's fields from 0 to 2, and Names holds each field's name at that same
 * index.
 */
package com.ixvovex.armi.core.generated.internals;

public final class DispatchInfoErrorIds {
	public static final class Field {
		public static final class ID {
			public static final int completionHandlerId = 0;
			public static final int errorCode = 1;
			public static final int errorMsg = 2;
		}
		public static final String[] Names =  {"completionHandlerId", "errorCode", "errorMsg"};
	}
	
}
