/*
 * Shared constants for JSON-RPC encoding: the specification's standard error codes and the key
 * names and version string used when building and reading JSON messages.
 */
package com.ixvovex.armi.jsonenc;

public class Constants {

	// Error codes from the JSON-RPC specification
	static final int PARSING_ERROR = -32700;
	static final int INVALID_REQUEST = -32600;
	static final int METHOD_NOT_FOUND = -32601;
	static final int INVALID_PARAMS = -32602;
	static final int INTERNAL_ERROR = -32603;
	/**
	 * Implementation-defined codes fall in the range -32099 through -32000.
	 */
	static final int IMPLEMENTATION_DEFINED_FIRST = -32099;
	static final int IMPLEMENTATION_DEFINED_LAST = -32000;
	
	// Literals appearing in JSON messages
	static final String jsonrpc = "jsonrpc";
	/**
	 * Value paired with the jsonrpc key to mark the protocol version.
	 */
	static final String jsonrpc_version = "2.0";
	static final String id = "id";
	static final String code = "code";
	static final String message = "message";
	static final String error = "error";
	static final String result = "result";
	static final String method = "method";
	static final String params = "params";
	static final String thiz = "this";
	/**
	 * Keys from dispatch through routeInfo are not JSON-RPC fields and carry this package's own
	 * routing data.
	 */
	static final String dispatch = "dispatch";
	static final String host = "host";
	static final String hop = "hop";
	static final String payload = "payload";
	static final String routeinfo = "routeInfo";
}
