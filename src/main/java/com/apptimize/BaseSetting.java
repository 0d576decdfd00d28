/*
 * Holds one keyed setting and writes it out as JSON. Subclasses supply the value and type name.
 * writeJson puts the key and flag, then lets the targeting and the rules add their own fields, and
 * serialize tags that JSON with a kind.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed setting under a key, with its own targeting (Targeting) and filters (Metadata).
 */
public abstract class BaseSetting extends Flags {
    private static final String KEY = "key";
    private static final String FLAG = "flag";

    private final String key;
    private final boolean flag;
    private final Targeting targeting;
    private final Metadata rules;

    protected BaseSetting(String key, boolean flag, Targeting targeting, Metadata rules) {
        this.key = key;
        this.flag = flag;
        this.targeting = targeting;
        this.rules = rules;
    }

    public String getKey() {
        return key;
    }

    public abstract Object getValue();

    public abstract String getTypeName();

    protected void writeJson(JSONObject json) throws JSONException {
        json.put(KEY, key);
        json.put(FLAG, flag);
        // Targeting and rules are optional; when either is null, its fields are simply absent from
        // the JSON.
        if (targeting != null) {
            targeting.writeTo(json);
        }
        if (rules != null) {
            rules.writeTo(json);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    @Override
    JSONObject serialize() throws JSONException {
        // The kind follows the subclass: an IntegerSetting is tagged INTEGER_KIND, and every other
        // subclass is tagged STRING_KIND.
        return toJson().put(KIND, this instanceof IntegerSetting ? INTEGER_KIND : STRING_KIND);
    }
}
