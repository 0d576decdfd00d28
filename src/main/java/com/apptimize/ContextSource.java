/*
 * Reads one key from the context provider. getValue returns the context's value for that key, and
 * compareAsVersion asks the context whether the key holds a version. writeTo stores the key under
 * the JSON name that TriggerCondition.key returns.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A source that reads its key from the context: a rule's result, an attribute or one of the context's own values. */
public class ContextSource extends ValueSource {

    final String key;
    final LifecycleHost host;

    public ContextSource(String key, LifecycleHost host) {
        this.key = key;
        this.host = host;
    }

    @Override
    public Object getValue(ContextProvider context) {
        return context.getValue(key);
    }

    @Override
    public boolean compareAsVersion(ContextProvider context) {
        return context.isVersionKey(key);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.key(25), key);
    }

    @Override
    public String toString() {
        // The text form is the simple class name, a colon and the key, for example
        // ContextSource:foo.
        return getClass().getSimpleName() + ':' + key;
    }
}
