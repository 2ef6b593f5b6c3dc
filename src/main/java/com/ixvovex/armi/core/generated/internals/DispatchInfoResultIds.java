/*
 * Holds a single field index, completionHandlerId at 0, with its name in Names.
 */
package com.ixvovex.armi.core.generated.internals;

public final class DispatchInfoResultIds {
	public static final class Field {
		public static final class ID {
			public static final int completionHandlerId = 0;
		}
		public static final String[] Names =  {"completionHandlerId"};
	}
	
}
