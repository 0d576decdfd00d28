/*
 * Copies the two bounds to and from a JSON object with start and end keys, and holds no other
 * logic.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A half-open range [start, end) of allocation buckets.
 */
final class Range {
    private static final String START = "start";
    private static final String END = "end";

    private final int start;
    private final int end;

    Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    static Range fromJson(JSONObject json) throws JSONException {
        // getInt throws JSONException when either key is missing or cannot be read as an int, so a
        // partial range is never built. For example, start 0 and end 50 cover buckets 0 to 49.
        return new Range(json.getInt(START), json.getInt(END));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(START, start).put(END, end);
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
