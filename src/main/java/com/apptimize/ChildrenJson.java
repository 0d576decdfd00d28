/*
 * Builds a JSON array of a view group's direct children's class names, in child order;
 * grandchildren are not listed.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONArray;

/** Lists a view group's children, tracked or not, by class name in their order. */
public final class ChildrenJson {

	private ChildrenJson() {
	}

	public static JSONArray describe(ViewGroup group) {
		JSONArray names = new JSONArray();
		for (int i = 0; i < group.getChildCount(); i++) {
			names.put(group.getChildAt(i).getClass().getName());
		}
		return names;
	}
}
