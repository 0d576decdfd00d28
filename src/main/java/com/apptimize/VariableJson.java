/*
 * A JSONObject filled at construction with the variable's name, the given type and the value
 * passed through JSONObject.wrap.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One declared variable as the protocol sends it: its name, type and current value. */
class VariableJson extends JSONObject {

	VariableJson(MessageDispatcher dispatcher, ApptimizeVar<?> variable, String type, Object value) throws JSONException {
		put("name", variable.getName());
		put("type", type);
		// wrap turns collections, maps and arrays into JSON types.
		put("value", JSONObject.wrap(value));
	}
}
