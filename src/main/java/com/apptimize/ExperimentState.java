/*
 * Holds one experiment's state as an immutable value, built from a JSON object by fromJson and
 * written back by toJson. fromJson reads a name, a category, an optional variant id, a start time
 * derived through the Config clock, a condition and a set of participant ids, and marks the result
 * inactive. withTimes and withParticipants return modified copies: the first marks the copy
 * active, the second inactive. JSON key names come from the strings table built in the static
 * initializer.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentState {
    private static final String logTag;

    private final String name;
    private final String category;
    private final String variantId;
    private final long startTime;
    private final long endTime;
    private final StateCondition condition;
    private final Set<Long> participantIds;
    private final String label;
    /**
     * Boxed flag: fromJson and withParticipants set it false, withTimes sets it true, and toJson
     * does not write it.
     */
    private final Boolean active;

    public ExperimentState(String name, String category, String variantId, long startTime, long endTime, StateCondition condition, Set<Long> participantIds, String label, Boolean isActive) {
        this.name = name;
        this.category = category;
        this.variantId = variantId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.condition = condition;
        this.participantIds = participantIds;
        this.label = label;
        this.active = isActive;
    }

    /**
     * With Flags.debug set, the variant id is dropped and the created-at path also applies the
     * clock adjustment. endTime is taken from the clock's uptime at parse time, and a missing
     * label falls back to a default from the table.
     */
    public static ExperimentState fromJson(JSONObject stateObj, Config timeProvider) throws JSONException {

        boolean debug = Flags.debug;

        String variantId = (stateObj.has(strings[16]) && !stateObj.isNull(strings[14])) ? stateObj.getString(strings[15]) : null;

        if(debug)
            variantId = null;
        // optLong yields 0 for an absent field. A nonzero created-at selects the clock's current
        // time; otherwise the server time is adjusted by a further field, so a missing created-at
        // with a server time of 1000 gives adjust(1000, offset).
        long createdAt = stateObj.optLong(strings[11]);
        long currentTime;
        long serverTime = stateObj.optLong(strings[12]);
        if (createdAt != 0) {
            currentTime = timeProvider.getClock().now();
            if (debug) {
                currentTime = timeProvider.getClock().adjust(currentTime, stateObj.optLong(strings[20]));
            }
        }
        else {
            currentTime = timeProvider.getClock().adjust(serverTime, stateObj.optLong(strings[20]));
        }
        return new ExperimentState(stateObj.getString(strings[13]), stateObj.getString(strings[19]), variantId, currentTime, timeProvider.getClock().uptime(), StateCondition.fromJson(stateObj.getJSONObject(strings[18]), timeProvider), parseParticipantIds(stateObj), stateObj.optString(strings[17], strings[10]), false);
    }

    public ExperimentState withTimes(long startTime, long endTime) {
        return new ExperimentState(this.name, this.category, this.variantId, startTime, endTime, this.condition, this.participantIds, this.label, true);
    }

    public ExperimentState withParticipants(Set<Long> participantIds) {
        // Copies the given set into a new HashSet, so later changes to the argument do not reach
        // this state; the other fields carry over, and active becomes false.
        return new ExperimentState(this.name, this.category, this.variantId, this.startTime, this.endTime, this.condition, new HashSet(participantIds), this.label, false);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(strings[1], this.name);

        jsonObj.put(strings[5], this.category);
        // A null variant id is written as JSONObject.NULL, so the key is still present in the
        // output.
        jsonObj.put(strings[7], this.variantId != null ? this.variantId : JSONObject.NULL);

        jsonObj.put(strings[4], this.startTime);
        jsonObj.put(strings[2], this.endTime);

        jsonObj.put(strings[0], this.condition.toJson());

        // The array lists ids in the set's iteration order, which a HashSet does not fix.
        jsonObj.put(strings[6], new JSONArray(this.participantIds));

        jsonObj.put(strings[3], this.label);

        return jsonObj;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public String getVariantId() { return variantId; }

    public long getStartTime() { return startTime; }

    public StateCondition getCondition() { return condition; }

    public Set<Long> getParticipantIds() { return participantIds; }

    public String getLabel() { return label; }

    public Boolean getActive() { return active; }

    /**
     * A missing or malformed array, or a non-numeric entry, is logged as a warning and yields an
     * empty set instead of failing fromJson; ids already added before the error are discarded.
     */
    private static Set<Long> parseParticipantIds(JSONObject msgJson) {
        boolean debug = Flags.debug;
        try {
            Set<Long> participantIds = new HashSet();
            JSONArray participantIdsArray = msgJson.getJSONArray(strings[9]);
            for (int i = 0; i < participantIdsArray.length(); i++) {
                participantIds.add(participantIdsArray.getLong(i));
                if (debug) {
                    break;
                }
            }
            return participantIds;
        } catch (JSONException exception) {
            Logger.warn(logTag, strings[8] + exception.toString());
            return new HashSet();
        }
    }

    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // The same position-cycled transform as in ActivityTracker, with a different five-value
        // key.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] temp = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] c = encoded[index].toCharArray();
            for (int i = 0; i < c.length; i++) {
                int q;
                switch (i % 5) {
                    case 0:
                        q = 77;
                        break;
                    case 1:
                        q = 119;
                        break;
                    case 2:
                        q = 55;
                        break;
                    case 3:
                        q = 8;
                        break;
                    default:
                        q = 67;
                        break;
                }
                c[i] = (char) (c[i] ^ q);
            }
            temp[index] = new String(c).intern();
        }
        strings = temp;
        logTag = ExperimentState.class.getSimpleName();
    }
}
