/*
 * Lets a rule record property values for one view: setValue resolves the name against the view
 * through the SelectorEngine and stores the value in the caller's map.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

/** What a rule sees while a view node is evaluated: the view and the node's map of values to apply. */
public class ViewContext {

	private final SelectorEngine selectors;
	private final View view;
	private final Map<PropertyKey<?, ?, ?>, Object> values;

	public ViewContext(SelectorEngine selectors, View view, Map<PropertyKey<?, ?, ?>, Object> values) {
		this.selectors = selectors;
		this.view = view;
		this.values = values;
	}

	public View getView() {
		return view;
	}

	/** Records a value for the view's property of that name; returns false if the view has none. */
	public boolean setValue(String name, Object value) {
		PropertyKey<?, ?, ?> property = selectors.getProperty(view, name);
		if (property == null) {
			return false;
		}
		// Writes into the map passed to the constructor, so the caller sees values directly; a
		// second value for the same property replaces the first.
		values.put(property, value);
		return true;
	}
}
