/*
 * A rule has a name, an optional condition and a retain flag. evaluate first looks for a retained
 * result under the rule's name in the snapshot, and otherwise asks the condition. shouldRetain
 * tells the caller whether a result should be kept for the next snapshot. fromJson and serialize
 * use the same three keys.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric of an experiment: a named condition evaluated against the context. A retained rule
 * keeps the result it had in the last snapshot instead of evaluating again.
 */
public class ExperimentRule implements BaseEvent {
    private static final String NAME = "name";
    private static final String CONDITION = "condition";
    private static final String RETAIN = "retain";

    private final String name;
    private final TriggerCondition condition;
    private final boolean retain;

    ExperimentRule(String name, TriggerCondition condition, boolean retain) {
        this.name = name;
        this.condition = condition;
        this.retain = retain;
    }

    static ExperimentRule fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        // The condition is optional; a rule without one evaluates to null unless a retained result
        // exists.
        JSONObject conditionJson = json.optJSONObject(CONDITION);
        return new ExperimentRule(json.getString(NAME),
                conditionJson == null ? null : TriggerCondition.fromJson(conditionJson, host),
                json.optBoolean(RETAIN));
    }

    JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        // The key is left out when there is no condition, which matches fromJson's optional read.
        if (condition != null) {
            json.put(CONDITION, condition.toJson());
        }
        json.put(RETAIN, retain);
        return json;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the retained result from the snapshot, else the condition's result (null without a condition)
     */
    public Boolean evaluate(ContextProvider context, Map<String, Boolean> snapshot) {
        // The snapshot is used only for a retained rule, and only when it holds a non-null value
        // for the name; for example, retain true with a snapshot of {signup=false} returns false
        // without running the condition.
        if (retain && snapshot != null && snapshot.get(name) != null) {
            return snapshot.get(name);
        }
        return condition == null ? null : condition.evaluate(context);
    }

    public boolean shouldRetain(Boolean result) {
        // Only retained rules keep a result, and never a null one, so a missing snapshot entry
        // means the rule is evaluated again.
        return retain && result != null;
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
