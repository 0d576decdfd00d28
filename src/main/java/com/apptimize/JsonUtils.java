/*
 * Two helpers over org.json values. toMap turns an object into plain Java collections, recursing
 * through toJava for nested objects and arrays. valuesEqual compares two values structurally,
 * recursing into objects and arrays. Both treat JSONObject.NULL as Java null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Conversions and comparisons of JSON values. */
public final class JsonUtils {

	private JsonUtils() {
	}

	/** The object as a map: nested objects become maps, arrays lists, JSON null null; no object gives an empty map. */
	public static Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (json == null) {
			return map;
		}
		// The map follows the object's key iteration order.
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, toJava(json.opt(key)));
		}
		return map;
	}

	private static Object toJava(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		// Strings, booleans and numbers are returned as they are.
		return value == JSONObject.NULL ? null : value;
	}

	/** Whether two JSON values are equal: numbers by value, objects and arrays member by member, JSON null as null. */
	public static boolean valuesEqual(Object a, Object b) throws JSONException {
		// JSON null and Java null are made the same first, so NULL equals null and is unequal to
		// anything else.
		if (a == JSONObject.NULL) {
			a = null;
		}
		if (b == JSONObject.NULL) {
			b = null;
		}
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			Number x = (Number) a;
			Number y = (Number) b;
			// Whole-number types compare as longs, so Integer 1 equals Long 1. Any other pair,
			// such as Integer 1 and Double 1.0, compares as doubles and is also equal.
			// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
			if (isIntegral(x) && isIntegral(y)) {
				return x.longValue() == y.longValue();
			}
			return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
		}
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject x = (JSONObject) a;
			JSONObject y = (JSONObject) b;
			// Equal sizes, plus every key of x found in y with an equal value, means the key sets
			// match too.
			if (x.length() != y.length()) {
				return false;
			}
			for (Iterator<String> keys = x.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!y.has(key) || !valuesEqual(x.get(key), y.get(key))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray x = (JSONArray) a;
			JSONArray y = (JSONArray) b;
			if (x.length() != y.length()) {
				return false;
			}
			for (int i = 0; i < x.length(); i++) {
				if (!valuesEqual(x.get(i), y.get(i))) {
					return false;
				}
			}
			return true;
		}
		// Anything else, such as strings and booleans, uses equals, so the string 1 never equals
		// the number 1.
		return a.equals(b);
	}

	private static boolean isIntegral(Number n) {
		// BigInteger and BigDecimal are not counted here, so they compare as doubles.
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}
}
