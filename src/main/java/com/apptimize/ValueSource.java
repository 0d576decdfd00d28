/*
 * The base for targeting value sources: subclasses supply getValue and writeTo. Unless overridden,
 * version comparison is off and a missing value only produces a debug log of toString.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a targeting condition takes the value it compares: its JSON names one kind of source. */
public abstract class ValueSource {
    static final String TAG = ValueSource.class.getSimpleName();

    /** The value in the given context, or null when it has none. */
    public abstract Object getValue(ContextProvider context);

    /** Whether string values from this source compare as versions. */
    public boolean compareAsVersion(ContextProvider context) {
        return false;
    }

    public void reportMissingValue() {
        // Logs at debug level only, so a missing value never fails evaluation here.
        Logger.debug(TAG, toString());
    }

    /** Writes the source into a condition's JSON, under the key TriggerCondition.fromJson reads it from. */
    public abstract void writeTo(JSONObject json) throws JSONException;
}
