/*
 * Holds one bucketing split. lookup hashes the seed followed by an id value with CRC32 and takes
 * the remainder by the bucket count. The session events beneath it are the children that getAll
 * exposes. fromJson and toJson use the same keys, and the session list is copied and made
 * read-only at construction.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits the people an experiment reaches into buckets by one of their ids (the key), and
 * holds the allocations (session events) that give each range of buckets its parameters.
 */
public class ExperimentEvent implements BaseEvent {
    private static final String KEY = "key";
    private static final String SEED = "seed";
    private static final String BUCKETS = "buckets";
    private static final String SESSIONS = "sessions";

    private final String key;
    private final String seed;
    private final int buckets;
    private final List<SessionEvent> sessions;

    ExperimentEvent(String key, String seed, int buckets, List<SessionEvent> sessions) {
        this.key = key;
        this.seed = seed;
        this.buckets = buckets;
        // Copied before it is wrapped, so later changes to the caller's list don't reach this
        // event.
        this.sessions = Collections.unmodifiableList(new ArrayList<SessionEvent>(sessions));
    }

    static ExperimentEvent fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        List<SessionEvent> sessions = new ArrayList<SessionEvent>();
        JSONArray sessionArray = json.optJSONArray(SESSIONS);
        // A missing sessions array gives an empty list instead of an error.
        for (int i = 0; sessionArray != null && i < sessionArray.length(); i++) {
            sessions.add(SessionEvent.fromJson(sessionArray.getJSONObject(i), host));
        }
        // key and buckets are required, because getString and getInt throw when they are absent; a
        // missing seed is read as optString's default.
        return new ExperimentEvent(json.getString(KEY), json.optString(SEED), json.getInt(BUCKETS), sessions);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY, key);
        json.put(SEED, seed);
        json.put(BUCKETS, buckets);
        JSONArray sessionArray = new JSONArray();
        for (SessionEvent session : sessions) {
            sessionArray.put(session.toJson());
        }
        json.put(SESSIONS, sessionArray);
        return json;
    }

    /**
     * @return the bucket of the given id value when this event splits by that key, else null
     */
    Integer lookup(String key, String value) {
        // No bucket for a null value, for a non-positive bucket count (which would otherwise mean
        // a remainder by zero), or when this event splits by another key.
        if (value == null || buckets <= 0 || !this.key.equals(key)) {
            return null;
        }
        CRC32 crc = new CRC32();
        // The seed is put in front, so events with different seeds can bucket the same id
        // differently; the text is hashed as UTF-8 bytes.
        crc.update((seed + value).getBytes(StandardCharsets.UTF_8));
        // getValue is an unsigned 32-bit number in a long, so the remainder lies between 0 and
        // buckets minus 1 and the int cast loses nothing; for example, a CRC of 1234567 with 100
        // buckets gives bucket 67.
        return (int) (crc.getValue() % buckets);
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<BaseEvent> getAll() {
        // Exposes the sessions as a read-only list of the base type for walks over the tree.
        return Collections.<BaseEvent>unmodifiableList(sessions);
    }
}
