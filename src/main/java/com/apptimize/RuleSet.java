/*
 * Exposes a ranked event's labels, its JSON form and three condition lists.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * An event that carries targeting rules: it matches when any of its targets holds, and it is
 * forced when all of its filters hold (a missing filter list holds).
 */
public interface RuleSet {
    int getRank();
    List<String> getLabels();
    List<TriggerCondition> getTargets();
    List<TriggerCondition> getFilters();
    List<ImageRequest> getConditions();
    JSONObject toJson();

    /**
     * The any/all views are aliases, so overriding getTargets or getFilters changes them too,
     * unless an implementation overrides these defaults.
     */
    default List<TriggerCondition> getAnyConditions() {
        return getTargets();
    }

    default List<TriggerCondition> getAllConditions() {
        return getFilters();
    }
}
