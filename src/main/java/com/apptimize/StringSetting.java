/*
 * Holds a nullable String setting on top of the key, flag, targeting and metadata kept by
 * BaseSetting, and converts it to and from JSON. fromJson reads the key, an optional flag and the
 * value from a JSONObject. writeJson appends the value, or JSON null, after the base fields.
 * getTypeName returns a fixed label. Field names and the label come from the seven-entry strings
 * table filled when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringSetting extends BaseSetting {
    /**
     * Seven entries read by index: fromJson uses 3 to 6, writeJson uses 1 and 2, and getTypeName
     * uses 0.
     */
    private static final String[] strings;
    private final String value;

    static {
        // Fills slots 0 through 6 in order, XOR-ing each character with one of five keys chosen by
        // position mod 5, and assigns strings only after slot 6.
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (at < end) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 88;
                                break;
                            case 1:
                                key = 86;
                                break;
                            case 2:
                                key = 58;
                                break;
                            case 3:
                                key = 5;
                                break;
                            default:
                                key = 53;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if (end <= pos) {
                    String text = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = text;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = text;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = text;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = text;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = text;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = text;
                            strings = decoded;
                            break outer;
                        default:
                            target[index] = text;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
    
    /**
     * value may be null, meaning no value; the other arguments go to BaseSetting unchanged.
     */
    public StringSetting(final String key, final String value, final boolean flag, final Targeting targeting, final Metadata metadata) {
        super(key, flag, targeting, metadata);
        this.value = value;
    }
    
    static StringSetting fromJson(final JSONObject jsonObject, final Targeting targeting, final Metadata metadata) throws JSONException {
        String value;
        // isNull is true for an absent field or an explicit JSON null, and either case leaves
        // value null. The null check reads strings[6] while the text is read from strings[3].
        if (jsonObject.isNull(StringSetting.strings[6])) {
            value = null;
        }
        else {
            // getString throws JSONException when strings[3] is absent.
            value = jsonObject.getString(StringSetting.strings[3]);
        }
        // The key from strings[4] is required and throws when missing. optBoolean makes the flag
        // false when strings[5] is absent.
        return new StringSetting(jsonObject.getString(StringSetting.strings[4]), value, jsonObject.optBoolean(StringSetting.strings[5]), targeting, metadata);
    }
    
    @Override
    public String getValue() {
        return this.value;
    }
    
    @Override
    protected void writeJson(final JSONObject jsonObject) throws JSONException {
        super.writeJson(jsonObject);
        // A non-null value goes under strings[1] and the method returns. A null value writes JSON
        // null under strings[2]. With Flags.enabled set, a non-null value also gets that null
        // entry.
        if (this.value != null) {
            jsonObject.put(StringSetting.strings[1], this.value);
            if (!Flags.enabled) {
                return;
            }
        }
        jsonObject.put(StringSetting.strings[2], JSONObject.NULL);
    }
    
    @Override
    public String getTypeName() {
        // Constant label from slot 0, the same for every instance.
        return StringSetting.strings[0];
    }
}
