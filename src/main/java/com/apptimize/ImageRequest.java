/*
 * Holds a request's JSON and the rules parsed from it once, at construction; a parse error makes
 * the constructor throw JSONException.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for images: the rules JsonRuleParser reads from its JSON.
 */
public class ImageRequest {
    private final JSONObject json;
    private final List<AbstractRule> rules;

    ImageRequest(JSONObject json) throws JSONException {
        this.json = json;
        // The rules are copied into an unmodifiable list, so callers of getRules cannot change
        // them.
        this.rules = Collections.unmodifiableList(new ArrayList<AbstractRule>(JsonRuleParser.parseRules(json)));
    }

    static ImageRequest fromJson(JSONObject json) throws JSONException {
        return new ImageRequest(json);
    }

    JSONObject toJson() {
        // Returns the held object itself, not a copy, so changes to it show in later calls.
        return json;
    }

    List<AbstractRule> getRules() {
        return rules;
    }

    /** The rules of all the requests, in order. */
    static List<AbstractRule> flatten(List<ImageRequest> requests) {
        // A new list is returned even for an empty input, with each request's rules following the
        // previous request's, in list order.
        final List<AbstractRule> items = new ArrayList<AbstractRule>();
        for (ImageRequest request : requests) {
            items.addAll(request.getRules());
        }
        return items;
    }
}
