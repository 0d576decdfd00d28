/*
 * An immutable map from rule keys to boolean results.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The rule results that are kept across evaluations (and, through the engine's database, across runs). */
public class ResultSnapshot {

    private final Map<String, Boolean> values;

    public ResultSnapshot() {
        this(null);
    }

    public ResultSnapshot(Map<String, Boolean> values) {
        // Null becomes an empty map; any other map is copied and then wrapped, so later changes to
        // the caller's map do not show through.
        this.values = values == null ? Collections.<String, Boolean>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Boolean>(values));
    }

    public Map<String, Boolean> getValues() {
        return values;
    }
}
