/*
 * An immutable list of TriggerConditions, read from and written back to the "targets" array of a
 * JSON object. fromJson builds each condition with the host. writeTo leaves the key out entirely
 * when the list is empty, so an object read without targets is written back without the key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The targeting of an experiment or setting: it is reached when any of these conditions holds.
 */
final class Targeting {
    private static final String TARGETS = "targets";

    private final List<TriggerCondition> targets;

    Targeting(List<TriggerCondition> targets) {
        // Copied and wrapped unmodifiable, so later changes to the caller's list do not reach this
        // instance.
        this.targets = Collections.unmodifiableList(new ArrayList<TriggerCondition>(targets));
    }

    static Targeting fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        List<TriggerCondition> targets = new ArrayList<TriggerCondition>();
        JSONArray array = json.optJSONArray(TARGETS);
        // A missing or non-array "targets" value yields an empty list, not an error; an element
        // that is not an object throws JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            targets.add(TriggerCondition.fromJson(array.getJSONObject(i), host));
        }
        return new Targeting(targets);
    }

    void writeTo(JSONObject json) throws JSONException {
        if (!targets.isEmpty()) {
            JSONArray array = new JSONArray();
            for (TriggerCondition target : targets) {
                array.put(target.toJson());
            }
            json.put(TARGETS, array);
        }
    }

    List<TriggerCondition> getTargets() {
        return targets;
    }
}
