/*
 * Wraps a copy of a map. compare treats that map as a pattern against another node's map, and
 * describe turns a list of nodes into a JSON array of their maps.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of the library's trees. In targeting it wraps a map, which a MAP_MATCHES condition
 * compares against each map of the context's value.
 */
public class Child {

    /** The wrapped map (targeting role). */
    private Map<String, Object> values = Collections.emptyMap();

    public Child(Map<String, ?> values) {
        // A null map leaves the empty map in place, so compare then matches any other node with a
        // result of 0.
        if (values != null) {
            this.values = new HashMap<String, Object>(values);
        }
    }

    /**
     * Compares this node's map, as a pattern, with another node's map: -1 when one of this map's
     * entries has no equal value in the other (by the comparator), else how many entries matched.
     */
    public int compare(Child other, Comparator<Object> comparator) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Example: the pattern {a:1} against {a:1, b:2} gives 1, and against {b:2} it gives
            // -1. The other map's extra keys never count, and a key that is present with a null
            // value still takes part.
            if (!other.values.containsKey(entry.getKey())
                    || comparator.compare(entry.getValue(), other.values.get(entry.getKey())) != 0) {
                return -1;
            }
            matched++;
        }
        return matched;
    }

    /** Describes a path of nodes (a view's properties, root first) as an array of their maps. */
    public static JSONArray describe(List<Child> path) {
        JSONArray array = new JSONArray();
        for (Child child : path) {
            array.put(new JSONObject(child.values));
        }
        return array;
    }
}
