/*
 * Adds the limit that the sized builder reported at construction to a built JSON entry. toJson
 * puts it under "limit" after the parent's fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A built entry that also carries its builder's limit. */
public class CountResult extends JsonResult {

	private final int limit;

	CountResult(SizedBuilder<?> builder) {
		super(builder);
		this.limit = builder.getLimit();
	}

	@Override
	JSONObject toJson() throws JSONException {
		return super.toJson().put("limit", limit);
	}
}
