/*
 * Builds one event object from the dispatcher's app key, the rule id and the context's URL
 * parameters, wrapped as a nested object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One tracked event as the protocol sends it: the rule it counts under and the context it happened in. */
class EventJson extends JSONObject {

	EventJson(MessageDispatcher dispatcher, Long ruleId, TrackedEvent event, ContextProvider context) throws JSONException {
		put("appKey", dispatcher.appKey);
		// With a null ruleId, org.json's put removes the key, so the object then has no ruleId
		// entry.
		put("ruleId", ruleId);
		put("context", new JSONObject(context.getUrlParameters()));
	}
}
