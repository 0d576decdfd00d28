/*
 * Computes its value on every read by filling the stored pattern from the context's URL
 * parameters. Only the pattern is serialised.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/** A source whose value is a template filled with the context's own values, as URL templates are. */
public class PatternSource extends ValueSource {

    final String pattern;

    public PatternSource(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public Object getValue(ContextProvider context) {
        try {
            return TriggerCondition.fillTemplate(pattern, context.getUrlParameters());
        } catch (UnsupportedEncodingException ex) {
            Logger.warn(TAG, pattern, ex);
            // An encoding failure is logged together with the pattern and yields null instead of
            // propagating.
            return null;
        }
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.key(35), pattern);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ':' + pattern;
    }
}
