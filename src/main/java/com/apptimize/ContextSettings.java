/*
 * Stores a read-only copy of a name-to-template map, so neither the caller's later changes nor
 * callers of getReferences can alter it; a null map becomes an empty one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings a targeting context carries: its references, each a name for a URL template that
 * a reference condition points at. A context that is given none has none, and a condition that
 * points at a missing reference fails as TriggerCondition does.
 */
public class ContextSettings {

    private final Map<String, String> references;

    ContextSettings(Map<String, String> references) {
        this.references = references == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(references));
    }

    public Map<String, String> getReferences() {
        return references;
    }
}
