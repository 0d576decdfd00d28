/*
 * A value source that keeps a script string and reports no value for any context. Its JSON form
 * writes the script under its own key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in: a source whose value a script computes. The library carries no script engine, so a
 * script gives no value and its condition stays undetermined; the script is kept and written back.
 */
public class ScriptSource extends ValueSource {

    final String script;

    public ScriptSource(String script) {
        this.script = script;
    }

    @Override
    public Object getValue(ContextProvider context) {
        // Returns null whatever the context holds.
        return null;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.key(34), script);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ':' + script;
    }
}
