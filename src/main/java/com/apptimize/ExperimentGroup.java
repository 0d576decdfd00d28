/*
 * Pairs an override entry's details with a read-only list of variant ids. fromJson reads both from
 * one object, and toJson writes the details' JSON with the variant array added to it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment as the config lists it: its details and the ids of its variants.
 */
public final class ExperimentGroup {
    private static final String VARIANTS = "variants";

    final OverrideEntry details;
    private final List<Long> variantIds;

    ExperimentGroup(OverrideEntry details, List<Long> variantIds) {
        this.details = details;
        // Copied before it is wrapped, so the caller's list can change without affecting the
        // group; getVariantIds hands out this read-only view.
        this.variantIds = Collections.unmodifiableList(new ArrayList<Long>(variantIds));
    }

    /** Reads the details and the variant list, which must be there. */
    static ExperimentGroup fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        // getJSONArray throws when variants is missing, and every element must read as a long.
        JSONArray array = json.getJSONArray(VARIANTS);
        List<Long> variantIds = new ArrayList<Long>();
        for (int i = 0; i < array.length(); i++) {
            variantIds.add(array.getLong(i));
        }
        return new ExperimentGroup(OverrideEntry.fromJson(json), variantIds);
    }

    JSONObject toJson() throws JSONException {
        // The variants key is put onto the object that details.toJson returns.
        return details.toJson().put(VARIANTS, new JSONArray(variantIds));
    }

    List<Long> getVariantIds() {
        return variantIds;
    }
}
