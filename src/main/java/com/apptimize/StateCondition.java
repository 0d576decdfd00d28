/*
 * Reads and writes a single duration field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How long an experiment state holds once it is set, in milliseconds (0: no limit).
 */
final class StateCondition {
    private static final String DURATION = "duration";

    private final long duration;

    StateCondition(long duration) {
        this.duration = duration;
    }

    static StateCondition fromJson(JSONObject json, Config config) throws JSONException {
        // optLong gives 0 for a missing or non-numeric duration, and that 0 is what toJson writes
        // back.
        return new StateCondition(json.optLong(DURATION));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(DURATION, duration);
    }
}
