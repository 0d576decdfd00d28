/*
 * A BaseRecord built from the whole config object; it adds nothing of its own.
 */
package com.apptimize;

import org.json.JSONObject;

/** The rule that a config's own targeting fields make: it is read from the whole config. */
public class TargetingRule extends BaseRecord {

    public TargetingRule(JSONObject config) {
        super(config);
    }
}
