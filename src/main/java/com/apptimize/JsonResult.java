/*
 * Takes a snapshot of a builder's options at construction: the name, and the values map copied
 * into a new JSONObject.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A built entry: its name and values as the JSON object the uploader posts. */
public class JsonResult {

	private final String name;
	private final JSONObject values;

	JsonResult(AbstractBuilder<?, ?> builder) {
		this.name = builder.options.name;
		this.values = new JSONObject(builder.options.values);
	}

	JSONObject toJson() throws JSONException {
		// Gives an object with name and values keys; a null name leaves the name key out, since
		// org.json's put with null removes the mapping.
		return new JSONObject().put("name", name).put("values", values);
	}
}
