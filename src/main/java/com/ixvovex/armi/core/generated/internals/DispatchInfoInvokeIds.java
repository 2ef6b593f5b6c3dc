/*
 * Gives the three invoke fields the indexes 0 to 2, and Names runs parallel, so Names[ID.methodId]
 * is "methodId" at index 1.
 */
package com.ixvovex.armi.core.generated.internals;

public final class DispatchInfoInvokeIds {
	public static final class Field {
		public static final class ID {
			public static final int objectId = 0;
			public static final int methodId = 1;
			public static final int completionHandlerId = 2;
		}
		public static final String[] Names =  {"objectId", "methodId", "completionHandlerId"};
	}
	
}
