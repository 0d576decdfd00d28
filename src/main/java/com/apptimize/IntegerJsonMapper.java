/*
 * Converter between Number and Integer that accepts a number only if it equals one of the int
 * values in the JSON object it was given. toNumber passes the Integer through unchanged. toInteger
 * scans the object's values and returns the first match. Otherwise it throws a JSONException built
 * from a format string with the value and the whole object.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegerJsonMapper implements ValueConverter<Number, Integer> {
    private JSONObject json;
    private static final String errorFormat;
    public IntegerJsonMapper (JSONObject json) {
        this.json = json;
    }
    @Override
    public Number toNumber(Integer value) {
        return value;
    }
    
    @Override
    public Integer toInteger(Number value) throws JSONException {
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            // Compares by intValue, so 2.7 truncates to 2; with {"a":1,"b":2} it matches "b" and
            // returns 2. A value that getInt cannot read as an int throws and ends the scan.
            if (json.getInt(keys.next()) == value.intValue()) {
                return value.intValue();
            }
        }
        // An empty object skips the loop and always reaches this throw.
        throw new JSONException(String.format(errorFormat, value.intValue(), json));
    }
    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }
    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
    private static final String[] strings;
    static {
        // Same position-mod-5 XOR scheme with its own keys; the single entry becomes the error
        // format, filled with the int value and the JSON object.
        String[] encoded = new String[1];
        encoded[0] = "";
        strings = encoded;
        // XOR-decode the string table in place
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                switch (position % 5) {
                    case 0: {
                        chars[position] ^= 47;
                        break;
                    }
                    case 1: {
                        chars[position] ^= 50;
                        break;
                    }
                    case 2: {
                        chars[position] ^= 31;
                        break;
                    }
                    case 3: {
                        chars[position] ^= 83;
                        break;
                    }
                    default: {
                        chars[position] ^= 95;
                        break;
                    }
                }
            }
            strings[index] = new String(chars).intern();
        }
        errorFormat = strings[0];
    }
}
