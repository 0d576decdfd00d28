/*
 * An immutable snapshot of the user id, device id and attributes, serialized as one flat JSON
 * object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Who the user is at one moment: the user and device ids and the attributes. */
public final class UserInfo {

	private final String userId;
	private final String deviceId;
	private final Map<String, Object> attributes;

	UserInfo(String userId, String deviceId, Map<String, Object> attributes) {
		this.userId = userId;
		this.deviceId = deviceId;
		// Copied on construction, so later changes to the caller's map do not alter the snapshot.
		this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject(attributes);
		try {
			// Written after the attributes, so the ids override attributes with the same names.
			json.put("userId", userId);
			json.put("deviceId", deviceId);
		} catch (org.json.JSONException e) {
			Logger.error(EventLogger.logTag, String.valueOf(e.getMessage()));
		}
		return json;
	}
}
