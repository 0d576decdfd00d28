/*
 * Merges parameter maps in call order into one insertion-ordered map; a repeated key takes the
 * newer value but keeps its first position.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers the SDK parameters of the session events a collector takes; later ones win.
 */
class SdkParametersBuilder {
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    void add(Map<String, Object> sdkParameters) {
        parameters.putAll(sdkParameters);
    }

    Map<String, Object> build() {
        // build copies the map, so add calls made later do not change a map that was already
        // built.
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(parameters));
    }
}
