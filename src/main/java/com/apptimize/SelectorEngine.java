/*
 * Keeps an ordered list of property keys and answers three queries about a view by scanning that
 * list. It can return all readable values as JSON tags, the property with a given name, or the
 * property a given setter writes. Only properties whose appliesTo accepts the view take part. The
 * public constructor seeds five built-in properties, while the package constructor starts from the
 * given ones, and register appends to either.
 */
package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The view properties that rules can read and set, looked up by view and name or setter. */
public class SelectorEngine {
	static final String TAG = SelectorEngine.class.getSimpleName();

	// The keys of an attribute tag are the hidden names ViewTreeNode reads the tags by; blank here as there.
	static final String NAME_KEY = "";
	static final String VALUE_KEY = "";

	private final List<PropertyKey<?, ?, ?>> properties = new ArrayList<PropertyKey<?, ?, ?>>();

	public SelectorEngine() {
		// Order matters: lookups return the first match, so these built-ins win over any later
		// property registered with the same name.
		properties.add(new PropertyKey<View, Float, Double>("alpha", View.class, "getAlpha", "setAlpha", float.class));
		properties.add(new PropertyKey<View, Integer, Integer>("visibility", View.class, "getVisibility", "setVisibility", int.class));
		properties.add(new PropertyKey<View, Boolean, Boolean>("enabled", View.class, "isEnabled", "setEnabled", boolean.class));
		properties.add(new PropertyKey<TextView, CharSequence, String>("text", TextView.class, "getText", "setText", CharSequence.class));
		properties.add(new PropertyKey<TextView, Integer, Integer>("textColor", TextView.class, "getCurrentTextColor", "setTextColor", int.class));
	}

	/**
	 * An engine that starts with the given properties only: the activity tracker's HandlerRegistry,
	 * whose handler sets register the rest.
	 */
	SelectorEngine(PropertyKey<?, ?, ?>... registered) {
		// Properties keep the order they are given in, which decides which one wins on duplicate
		// names.
		for (PropertyKey<?, ?, ?> property : registered) {
			properties.add(property);
		}
	}

	/** Adds a property that views of its type have. */
	void register(PropertyKey<?, ?, ?> property) {
		properties.add(property);
	}

	/** One tag per property of the view, holding its name and current value. */
	public JSONArray getAttributes(View view) throws JSONException {
		JSONArray tags = new JSONArray();
		for (PropertyKey<?, ?, ?> property : properties) {
			// Properties that do not apply to the view produce no tag at all, not an empty one.
			if (property.appliesTo(view)) {
				try {
					Object value = property.getValue(view);
					JSONObject tag = new JSONObject();
					tag.put(NAME_KEY, property.getName());
					tag.put(VALUE_KEY, value);
					tags.put(tag);
				} catch (ValueException e) {
					Logger.warn(TAG, property.toString(), e);
				}
			}
		}
		return tags;
	}

	/** The view's property of that name, or null. */
	public PropertyKey getProperty(View view, String name) {
		for (PropertyKey<?, ?, ?> property : properties) {
			// Both checks must pass; among duplicates, the property registered earlier is
			// returned.
			if (property.appliesTo(view) && property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	/** The view's property that the method sets, or null. */
	public PropertyKey getProperty(View view, Method setter) {
		for (PropertyKey<?, ?, ?> property : properties) {
			// Several properties could accept the same setter; the earliest registered one is
			// returned.
			if (property.appliesTo(view) && property.isSetter(setter)) {
				return property;
			}
		}
		return null;
	}
}
