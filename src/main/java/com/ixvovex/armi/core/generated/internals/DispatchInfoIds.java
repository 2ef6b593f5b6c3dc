/*
 * Numbers seven fields from 0 to 6, and Names lists their names in the same order, so
 * Names[ID.notify] is "notify" at index 3.
 */
package com.ixvovex.armi.core.generated.internals;

public final class DispatchInfoIds {
	public static final class Field {
		public static final class ID {
			public static final int type = 0;
			public static final int error = 1;
			public static final int result = 2;
			public static final int notify = 3;
			public static final int invoke = 4;
			public static final int notifyS = 5;
			public static final int invokeS = 6;
		}
		public static final String[] Names =  {"type", "error", "result", "notify", "invoke", "notifyS", "invokeS"};
	}
	
}
