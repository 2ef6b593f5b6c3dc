/*
 * Indexes objectId at 0 and methodName at 1, and Names holds their names at those positions.
 */
package com.ixvovex.armi.core.generated.internals;

public final class DispatchInfoNotifySIds {
	public static final class Field {
		public static final class ID {
			public static final int objectId = 0;
			public static final int methodName = 1;
		}
		public static final String[] Names =  {"objectId", "methodName"};
	}
	
}
