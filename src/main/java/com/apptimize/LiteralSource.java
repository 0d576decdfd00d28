/*
 * A ValueSource whose value is a fixed string: getValue ignores the context, and writeTo stores
 * the string under TriggerCondition.key(30).
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A source that gives its own value. */
public class LiteralSource extends ValueSource {

    final String value;

    public LiteralSource(String value) {
        this.value = value;
    }

    @Override
    public Object getValue(ContextProvider context) {
        return value;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.key(30), value);
    }

    @Override
    public String toString() {
        // For example, the value abc gives LiteralSource:abc; a subclass shows its own simple
        // name.
        return getClass().getSimpleName() + ':' + value;
    }
}
