/*
 * Holds a private copy of the user's attributes, read by targeting conditions.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The user's attributes as targeting conditions read them: a key may be present with a null value. */
public class AttributeStore {

    private final Map<String, Object> values;

    public AttributeStore(Map<String, ?> values) {
        // A null map gives an empty store, and the copy keeps later changes to the caller's map
        // out.
        this.values = values == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(values);
    }

    /**
     * Lets a key present with a null value be told apart from an absent key, which getValue alone
     * cannot do.
     */
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}
