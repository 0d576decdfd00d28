/*
 * Builds a three-key map in fixed insertion order (class name, name, position) and wraps it in a
 * Child. A null name or position is kept as a null entry.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/** Makes the path element (a Child) by which rules find a view: its class, name and position. */
public final class PropertyFactory {
	static final String CLASS = "class";
	static final String NAME = "name";
	static final String POSITION = "position";

	private PropertyFactory() {
	}

	public static Child create(Class<?> type, String name, Integer position) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(CLASS, type.getName());
		map.put(NAME, name);
		map.put(POSITION, position);
		return new Child(map);
	}
}
