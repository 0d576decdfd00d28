/*
 * Reads a rule record's type and event from JSON, writes them back, and can append itself to an
 * owner's "records" array. Subclasses supply a key and value; here both are null.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A rule record read from JSON: its type and the event it sends; subclasses add a key and a value. */
public class BaseRecord extends AbstractRule {
    static final String TYPE = "type";
    static final String EVENT = "event";
    static final String RECORDS = "records";

    private String type = "";
    private JSONObject event;

    public BaseRecord(JSONObject json) {
        // A null object leaves the type empty and the event null instead of failing.
        if (json != null) {
            this.type = json.optString(TYPE);
            this.event = json.optJSONObject(EVENT);
        }
    }

    public String getType() {
        return type;
    }

    public JSONObject getEvent() {
        return event;
    }

    public String getKey() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public void writeToJson(JSONObject json) throws JSONException {
        json.put(TYPE, type);
        // putOpt leaves the event key out when the event is null, so a record read without an
        // event is written back without one.
        json.putOpt(EVENT, event);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        writeToJson(json);
        return json;
    }

    /** Adds this record to the owner's array of records. */
    public void addToJsonArray(JSONObject owner) throws JSONException {
        // The array is created and attached on first use, so repeated calls append to one shared
        // array on the owner.
        JSONArray records = owner.optJSONArray(RECORDS);
        if (records == null) {
            records = new JSONArray();
            owner.put(RECORDS, records);
        }
        records.put(toJson());
    }

    @Override
    public String toString() {
        // Shows the concrete subclass name with the type, for example a BaseRecord of type "x"
        // prints as BaseRecord:x.
        return getClass().getSimpleName() + ':' + type;
    }
}
