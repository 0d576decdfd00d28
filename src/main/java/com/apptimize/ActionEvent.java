/*
 * An experiment trigger read from and written to JSON: a required name, an optional rule id, a
 * timestamp and a list of decision events as its variants. fromJson builds each variant through
 * DecisionEvent.fromJson, and serialize writes the same keys back. As a BaseEvent and
 * TrackedEvent, it takes a visitor and exposes its variants as its children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trigger of an experiment: a named point, reported under its rule id, that holds the
 * experiment's variants; its timestamp dates the settings those variants give.
 */
public class ActionEvent implements BaseEvent, TrackedEvent {
    private static final String NAME = "name";
    private static final String RULE = "rule";
    private static final String TIMESTAMP = "timestamp";
    private static final String VARIANTS = "variants";

    private final String name;
    private final Long ruleId;
    private final long timestamp;
    private final List<DecisionEvent> variants;

    ActionEvent(String name, Long ruleId, long timestamp, List<DecisionEvent> variants) {
        this.name = name;
        this.ruleId = ruleId;
        this.timestamp = timestamp;
        // The variants are copied into an unmodifiable list, so later changes to the caller's list
        // do not reach this event.
        this.variants = Collections.unmodifiableList(new ArrayList<DecisionEvent>(variants));
    }

    static ActionEvent fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        List<DecisionEvent> variants = new ArrayList<DecisionEvent>();
        // A missing or non-array variants key gives an event with no variants rather than an
        // error.
        JSONArray variantArray = json.optJSONArray(VARIANTS);
        for (int i = 0; variantArray != null && i < variantArray.length(); i++) {
            variants.add(DecisionEvent.fromJson(variantArray.getJSONObject(i), host));
        }
        // The name is required and getString throws JSONException when it is absent. A missing
        // rule becomes null, and a missing timestamp becomes 0.
        return new ActionEvent(json.getString(NAME), json.has(RULE) ? json.getLong(RULE) : null,
                json.optLong(TIMESTAMP), variants);
    }

    JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        // The rule key is left out when the id is null, so serializing and re-reading keeps the
        // rule absent instead of turning it into a value.
        if (ruleId != null) {
            json.put(RULE, ruleId);
        }
        json.put(TIMESTAMP, timestamp);
        JSONArray variantArray = new JSONArray();
        for (DecisionEvent variant : variants) {
            variantArray.put(variant.serialize());
        }
        json.put(VARIANTS, variantArray);
        return json;
    }

    String describe() {
        return name;
    }

    long getTimestamp() {
        return timestamp;
    }

    @Override
    public Long getRuleId() {
        return ruleId;
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<BaseEvent> getAll() {
        // Exposes the already unmodifiable variants as the visitor's child nodes.
        return Collections.<BaseEvent>unmodifiableList(variants);
    }
}
