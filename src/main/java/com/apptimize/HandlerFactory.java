/*
 * Builds a Child from a map of descriptive values: the kind, the class name and, when given, the
 * owner's class name and a client handle.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Builds the root handler of an activity, page or object: its kind, its class and the class of its owner. */
class HandlerFactory {

    private HandlerFactory() {
    }

    /**
     * No client handle is passed, so the map gets no handle entry.
     */
    static Child create(String kind, Class<?> type, Class<?> owner) {
        return createWithHandle(kind, type, owner, null);
    }

    /** As create, with the handle that the object's client gave it. */
    static Child createWithHandle(String kind, Class<?> type, Class<?> owner, Integer clientHandle) {
        // type must not be null, since its name is always read. A null owner or handle just leaves
        // that key out: for example, kind page with class com.example.Foo and neither of the
        // others gives a map of only kind and class.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("kind", kind);
        values.put("class", type.getName());
        if (owner != null) {
            values.put("owner", owner.getName());
        }
        if (clientHandle != null) {
            values.put("handle", clientHandle);
        }
        return new Child(values);
    }
}
