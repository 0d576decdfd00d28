/*
 * Converts an entry between JSON and fields. The key is required, while id and variant are
 * optional and kept as null Longs when absent.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of an experiment entry: its key, its id and the variant it is set to, if any.
 * An override in the config carries the same details and replaces an experiment's.
 */
final class OverrideEntry {
    private static final String KEY = "key";
    private static final String ID = "id";
    private static final String VARIANT = "variant";

    final String key;
    private final Long id;
    private final Long variantId;

    OverrideEntry(String key, Long id, Long variantId) {
        this.key = key;
        this.id = id;
        this.variantId = variantId;
    }

    static OverrideEntry fromJson(JSONObject json) throws JSONException {
        // Uses has() rather than optLong, so an absent id reads as null instead of 0, and toJson()
        // leaves it out again.
        return new OverrideEntry(json.getString(KEY), json.has(ID) ? json.getLong(ID) : null,
                json.has(VARIANT) ? json.getLong(VARIANT) : null);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put(KEY, key);
        // Absent values are omitted rather than written as null, matching what fromJson accepts.
        if (id != null) {
            json.put(ID, id);
        }
        if (variantId != null) {
            json.put(VARIANT, variantId);
        }
        return json;
    }

    Long getId() {
        return id;
    }
}
