/*
 * Reads a key and value from a JSON record on top of what the base record reads, and writes them
 * back after the base fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A rule that sets a typed value for a key; its type names the converter that reads the value. */
public class ConditionRule extends BaseRecord {
    static final String KEY = "key";
    static final String VALUE = "value";

    private final String key;
    private final Object value;

    public ConditionRule(JSONObject json) {
        super(json);
        // A null JSON object leaves both fields null, and so does a missing key or value.
        this.key = json == null ? null : json.optString(KEY, null);
        this.value = json == null ? null : json.opt(VALUE);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void writeToJson(JSONObject json) throws JSONException {
        super.writeToJson(json);
        // putOpt skips nulls, so an absent key or value is left out of the output instead of
        // written as null.
        json.putOpt(KEY, key);
        json.putOpt(VALUE, value);
    }
}
