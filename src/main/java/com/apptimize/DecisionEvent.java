/*
 * Reads and writes a variant as JSON: fromJson builds each setting with Flags.fromJson and the
 * host, and serialize writes them back with Flags.serialize. As a TrackedEvent it reports its rule
 * id. As a BaseEvent it accepts visitors and exposes its settings as its child events.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of an experiment: its id, the rule it is reported under, and the settings it gives.
 */
public class DecisionEvent implements BaseEvent, TrackedEvent {
    private static final String ID = "id";
    private static final String RULE = "rule";
    private static final String SETTINGS = "settings";

    private final Long variantId;
    private final Long ruleId;
    private final List<Flags> settings;

    DecisionEvent(Long variantId, Long ruleId, List<Flags> settings) {
        this.variantId = variantId;
        this.ruleId = ruleId;
        // The list is copied and wrapped, so later changes to the caller's list don't reach the
        // event and callers can't change it.
        this.settings = Collections.unmodifiableList(new ArrayList<Flags>(settings));
    }

    static DecisionEvent fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        List<Flags> settings = new ArrayList<Flags>();
        JSONArray settingArray = json.optJSONArray(SETTINGS);
        // A missing settings array gives an empty list. An entry that isn't a JSON object throws
        // JSONException.
        for (int i = 0; settingArray != null && i < settingArray.length(); i++) {
            settings.add(Flags.fromJson(settingArray.getJSONObject(i), host));
        }
        // id is required, since getLong throws when it is absent. rule is optional and becomes
        // null when missing.
        return new DecisionEvent(json.getLong(ID), json.has(RULE) ? json.getLong(RULE) : null, settings);
    }

    JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, variantId);
        // A null rule is left out, which is the shape fromJson reads back as null. Settings are
        // always written, even when the list is empty.
        if (ruleId != null) {
            json.put(RULE, ruleId);
        }
        JSONArray settingArray = new JSONArray();
        for (Flags setting : settings) {
            settingArray.put(setting.serialize());
        }
        json.put(SETTINGS, settingArray);
        return json;
    }

    Long getVariantId() {
        return variantId;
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
        return Collections.<BaseEvent>unmodifiableList(settings);
    }
}
