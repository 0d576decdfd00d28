/*
 * Wraps one rule's JSON through BaseRecord. accepts tells whether a JSON object may be taken as
 * that opening rule.
 */
package com.apptimize;

import org.json.JSONObject;

/** The rule that may open a config's rule array: one that sets no key. Its JSON is null when the array has none. */
public class FirstRule extends BaseRecord {

    public FirstRule(JSONObject json) {
        super(json);
    }

    /**
     * True only for a non-null object that has no ConditionRule.KEY; null gives false.
     */
    static boolean accepts(JSONObject json) {
        return json != null && !json.has(ConditionRule.KEY);
    }
}
