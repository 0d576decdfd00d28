/*
 * Parses one allocation from JSON and writes it back out: its bucket ranges, a flat parameter map,
 * and child allocations parsed by the same method, which together form a tree. The constructor
 * copies every input into unmodifiable collections, so an instance does not change after it is
 * built. Visitors reach it through accept, and getAll exposes the children as generic events for
 * walking the tree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An allocation of an ExperimentEvent: the buckets it covers, the SDK parameters that apply
 * there, and nested allocations that narrow it further.
 */
public class SessionEvent implements BaseEvent {
    /**
     * These JSON field names are used in both directions, so fromJson and toJson must agree on
     * them.
     */
    private static final String RANGES = "ranges";
    private static final String PARAMETERS = "parameters";
    private static final String SESSIONS = "sessions";

    /** The buckets an allocation covers. */
    static final class Allocation {
        private final List<Range> ranges;

        Allocation(List<Range> ranges) {
            this.ranges = Collections.unmodifiableList(new ArrayList<Range>(ranges));
        }

        List<Range> getRanges() {
            return ranges;
        }
    }

    private final Allocation allocation;
    private final Map<String, Object> sdkParameters;
    private final List<SessionEvent> sessions;

    SessionEvent(List<Range> ranges, Map<String, Object> sdkParameters, List<SessionEvent> sessions) {
        this.allocation = new Allocation(ranges);
        // A null map or list throws here; fromJson never passes null.
        this.sdkParameters = Collections.unmodifiableMap(new HashMap<String, Object>(sdkParameters));
        this.sessions = Collections.unmodifiableList(new ArrayList<SessionEvent>(sessions));
    }

    static SessionEvent fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        List<Range> ranges = new ArrayList<Range>();
        JSONArray rangeArray = json.optJSONArray(RANGES);
        // A missing or non-array ranges field gives no ranges rather than an error, but an element
        // that is not an object still throws.
        for (int i = 0; rangeArray != null && i < rangeArray.length(); i++) {
            ranges.add(Range.fromJson(rangeArray.getJSONObject(i)));
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        JSONObject parameterJson = json.optJSONObject(PARAMETERS);
        if (parameterJson != null) {
            Iterator<String> keys = parameterJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are kept as org.json returns them, so nested objects, arrays and
                // JSONObject.NULL pass through without conversion.
                parameters.put(key, parameterJson.get(key));
            }
        }
        List<SessionEvent> sessions = new ArrayList<SessionEvent>();
        JSONArray sessionArray = json.optJSONArray(SESSIONS);
        for (int i = 0; sessionArray != null && i < sessionArray.length(); i++) {
            // Each child is parsed by this same method, so grandchildren are handled at any depth.
            sessions.add(fromJson(sessionArray.getJSONObject(i), host));
        }
        return new SessionEvent(ranges, parameters, sessions);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray rangeArray = new JSONArray();
        for (Range range : allocation.getRanges()) {
            rangeArray.put(range.toJson());
        }
        json.put(RANGES, rangeArray);
        // Ranges and parameters are always written, even when empty, but sessions only when there
        // are any; an empty sessions array in the input is therefore not written back.
        json.put(PARAMETERS, new JSONObject(sdkParameters));
        if (!sessions.isEmpty()) {
            JSONArray sessionArray = new JSONArray();
            for (SessionEvent session : sessions) {
                sessionArray.put(session.toJson());
            }
            json.put(SESSIONS, sessionArray);
        }
        return json;
    }

    Allocation getAllocation() {
        return allocation;
    }

    Map<String, Object> getSdkParameters() {
        return sdkParameters;
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<BaseEvent> getAll() {
        // The list is already unmodifiable, and wrapping it again only changes its element type to
        // BaseEvent.
        return Collections.<BaseEvent>unmodifiableList(sessions);
    }
}
