/*
 * Holds a key string and a value string on top of the fields BaseRecord manages, reading them from
 * and writing them to a JSONObject. The constructor lets BaseRecord read its fields first and then
 * reads both strings. A null JSON argument leaves both strings null. addToJsonArray appends this
 * record's toJson output to an array held by an owner object. equals compares only key and value,
 * treating two nulls as equal.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record holding a key and a value.
 */
public class KeyValueRecord extends BaseRecord {
    
    // Member data
    private String key = null;

    private String value = null;

    /**
     * Constructor
     * 
     * @param jsonRecord
     *            JSON data used to initialize this KeyValueRecord
     */
    public KeyValueRecord(JSONObject jsonRecord) throws JSONException {
        super(jsonRecord);
        if (jsonRecord != null) {
            // getString throws JSONException when the name is absent, so a JSON object missing
            // either field fails construction.
            this.key = jsonRecord.getString(lookupStrings[6]);
            this.value = jsonRecord.getString(lookupStrings[5]);
        }
    }

    @Override
    public void writeToJson(JSONObject jsonRecord) throws JSONException {
        super.writeToJson(jsonRecord);
        // org.json removes a name when it is put with a null value, so a null key or value leaves
        // its field out of the output.
        jsonRecord.put(lookupStrings[0], this.key);
        jsonRecord.put(lookupStrings[1], this.value);
    }

    @Override
    public void addToJsonArray(JSONObject owner) throws JSONException {
        JSONArray values;
        // When the owner already has the array, this record's JSON is appended to it and the
        // method returns. Otherwise a new one-element array is put under lookupStrings[3],
        // replacing whatever that name held.
        if (owner.has(lookupStrings[4])) {
            values = owner.getJSONArray(lookupStrings[2]);
            if (!AbstractRule.flowGuard) {
                values.put(toJson());
                return;
            }
        }
        values = new JSONArray();
        owner.put(lookupStrings[3], values);
        values.put(toJson());
    }

    @Override
    public boolean equals(Object rhs) {
        // instanceof is false for null, so comparing with null returns false rather than throwing.
        if (!(rhs instanceof KeyValueRecord)) {
            return false;
        }
        KeyValueRecord records = (KeyValueRecord) rhs;
        // Fields managed by BaseRecord are not compared, so two records with equal key and value
        // are equal even if their base fields differ.
        if (java.util.Objects.equals(this.key, records.key)
                && java.util.Objects.equals(this.value, records.value)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String getValue() {
        return this.value;
    }
    
    @Override
    public String toString() {
        // Null key or value is shown as lookupStrings[9] or lookupStrings[7] instead of the text
        // "null".
        return super.toString() +
                lookupStrings[10] + (this.key != null ? this.key : lookupStrings[9]) +
                lookupStrings[8] + (this.value != null ? this.value : lookupStrings[7]);
    }

    private static final String[] lookupStrings;

    // Each lookup string is stored with every char XORed by a five-char key
    static {
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decodedStrings = new String[encodedStrings.length];
        for (int index = 0; index < encodedStrings.length; index++) {
            char[] chars = encodedStrings[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                char xorKey;
                // Chars are XORed with a key that cycles every five positions; position 8 gives 8
                // % 5 = 3 and uses '['.
                switch (position % 5) {
                    case 0:
                        xorKey = 'l';
                        break;

                    case 1:
                        xorKey = '3';
                        break;

                    case 2:
                        xorKey = 'P';
                        break;

                    case 3:
                        xorKey = '[';
                        break;

                    default:
                        xorKey = '~';
                        break;
                }
                chars[position] = (char) (chars[position] ^ xorKey);
                position++;
            }
            decodedStrings[index] = new String(chars).intern();
        }
        lookupStrings = decodedStrings;
    }
}
