/*
 * Indexes two fields, objectId at 0 and methodId at 1, and Names lists them in that order.
 */
package com.ixvovex.armi.core.generated.internals;

public final class DispatchInfoNotifyIds {
	public static final class Field {
		public static final class ID {
			public static final int objectId = 0;
			public static final int methodId = 1;
		}
		public static final String[] Names =  {"objectId", "methodId"};
	}
	
}
