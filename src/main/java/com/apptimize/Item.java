/*
 * Wraps each JSON object from the server unchanged. fromJsonArray keeps the array's order, and
 * toJson returns the same object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One item of an activity configuration, kept as the JSON object the server sent. */
public class Item {

	private final JSONObject json;

	Item(JSONObject json) {
		this.json = json;
	}

	static List<Item> fromJsonArray(JSONArray array) throws JSONException {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < array.length(); i++) {
			// An element that is not an object makes getJSONObject throw, and the whole call fails
			// with no partial list.
			items.add(new Item(array.getJSONObject(i)));
		}
		return items;
	}

	JSONObject toJson() {
		return json;
	}
}
