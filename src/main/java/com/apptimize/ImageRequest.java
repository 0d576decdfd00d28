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
    private final List<Flags2> rules;

    ImageRequest(JSONObject json) throws JSONException {
        this.json = json;
        this.rules = Collections.unmodifiableList(new ArrayList<Flags2>(JsonRuleParser.parseRules(json)));
    }

    static ImageRequest fromJson(JSONObject json) throws JSONException {
        return new ImageRequest(json);
    }

    JSONObject toJson() {
        return json;
    }

    List<Flags2> getRules() {
        return rules;
    }

    /** The rules of all the requests, in order. */
    static List<Flags2> flatten(List<ImageRequest> requests) {
        final List<Flags2> items = new ArrayList<Flags2>();
        for (ImageRequest request : requests) {
            items.addAll(request.getRules());
        }
        return items;
    }
}
