/*
 * Reads and writes an experiment's filter list as JSON, keeping an absent filters key (null)
 * distinct from an empty list. fromJson returns null filters when the key is missing, and writeTo
 * emits the key only for a non-null list, so a round trip preserves which case it was.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The filters of an experiment or setting: all of them must hold; a missing list (null) holds.
 */
final class Metadata {
    private static final String FILTERS = "filters";

    private final List<TriggerCondition> filters;

    Metadata(List<TriggerCondition> filters) {
        // Makes an unmodifiable copy of the list. Null stays null rather than becoming an empty
        // list.
        this.filters = filters == null ? null : Collections.unmodifiableList(new ArrayList<TriggerCondition>(filters));
    }

    static Metadata fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        JSONArray array = json.optJSONArray(FILTERS);
        if (array == null) {
            return new Metadata(null);
        }
        List<TriggerCondition> filters = new ArrayList<TriggerCondition>();
        for (int i = 0; i < array.length(); i++) {
            filters.add(TriggerCondition.fromJson(array.getJSONObject(i), host));
        }
        return new Metadata(filters);
    }

    void writeTo(JSONObject json) throws JSONException {
        if (filters != null) {
            JSONArray array = new JSONArray();
            for (TriggerCondition filter : filters) {
                array.put(filter.toJson());
            }
            json.put(FILTERS, array);
        }
    }

    List<TriggerCondition> getFilters() {
        return filters;
    }
}
