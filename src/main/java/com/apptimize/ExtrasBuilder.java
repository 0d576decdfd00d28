/*
 * Collects a view's display state and its node's applied values into one JSON object, which the
 * constructor fills.
 */
package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The extras of a view's description: its visibility, alpha, state, text and the values its node applies. */
public class ExtrasBuilder extends JSONObject {
	static final String TAG = ExtrasBuilder.class.getSimpleName();

	public ExtrasBuilder(ViewTreeNode node, View view) {
		// A JSONException, such as the one org.json throws for a NaN alpha, stops the filling and
		// keeps the fields already put; it is logged with the view's class name.
		try {
			put("visibility", view.getVisibility());
			put("alpha", (double) view.getAlpha());
			put("enabled", view.isEnabled());
			// putOpt skips the key when there is no description.
			putOpt("contentDescription", view.getContentDescription() == null ? null
					: view.getContentDescription().toString());
			if (view instanceof TextView) {
				put("text", String.valueOf(((TextView) view).getText()));
			}
			JSONObject applied = new JSONObject();
			for (Map.Entry<PropertyKey<?, ?, ?>, Object> value : node.values.entrySet()) {
				// The keys are property names, so when two properties share a name, the one
				// written last is kept.
				applied.put(value.getKey().getName(), value.getValue());
			}
			put("values", applied);
		} catch (JSONException e) {
			Logger.warn(TAG, view.getClass().getName(), e);
		}
	}
}
