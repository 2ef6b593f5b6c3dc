/*
 * Static helper that turns a Java string into JSON text using org.json's quoting and escaping.
 */
package com.ixvovex.armi;

import org.json.JSONObject;

public class StringUtils {

	/**
	 * Returns val as a quoted and escaped JSON string literal, or the bare word null for null.
	 */
	public static String escapeStringToJson(String val) {
		return val == null ? "null" : JSONObject.quote(val);
	}

}
