/*
 * Reads a variant's item from JSON and writes it back. fromJson picks the class by the kind field:
 * integer and string go to IntegerSetting and StringSetting, given Targeting and Metadata read
 * from the same JSON with the host. Any other kind, or none, gives a plain item with an optional
 * reference and a list of image requests. accept lets an EventVisitor dispatch on the item.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item a variant gives: a typed setting (BaseSetting) or a plain item that refers to another
 * key and asks for images (its styles). The static fields are switches other classes read;
 * they stay at their defaults.
 */
public class Flags implements BaseEvent, ReferenceItem {
    public static boolean debug;
    public static boolean enabled;
    public static boolean breakLoops;

    static final String KIND = "kind";
    static final String INTEGER_KIND = "integer";
    static final String STRING_KIND = "string";
    private static final String REFERENCE = "reference";
    private static final String STYLES = "styles";

    private final ReferenceRecord reference;
    private final List<ImageRequest> styles;

    protected Flags() {
        this(null, Collections.<ImageRequest>emptyList());
    }

    /**
     * Copies the styles into an unmodifiable list, so later changes to the caller's list never
     * reach this item; styles must not be null.
     */
    Flags(ReferenceRecord reference, List<ImageRequest> styles) {
        this.reference = reference;
        this.styles = Collections.unmodifiableList(new ArrayList<ImageRequest>(styles));
    }

    static Flags fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        // A missing kind matches neither constant and falls through to the plain item.
        String kind = json.optString(KIND);
        if (INTEGER_KIND.equals(kind)) {
            return IntegerSetting.fromJson(json, Targeting.fromJson(json, host), Metadata.fromJson(json, host));
        }
        if (STRING_KIND.equals(kind)) {
            return StringSetting.fromJson(json, Targeting.fromJson(json, host), Metadata.fromJson(json, host));
        }
        List<ImageRequest> styles = new ArrayList<ImageRequest>();
        JSONArray styleArray = json.optJSONArray(STYLES);
        // A missing styles array gives an empty list; an entry that is not an object makes
        // getJSONObject throw JSONException.
        for (int i = 0; styleArray != null && i < styleArray.length(); i++) {
            styles.add(ImageRequest.fromJson(styleArray.getJSONObject(i)));
        }
        return new Flags(json.has(REFERENCE) ? new ReferenceRecord(json.getString(REFERENCE)) : null, styles);
    }

    /**
     * Writes no kind, and writes the styles array even when it is empty, so fromJson reads the
     * result back as a plain item with the same reference and requests.
     */
    JSONObject serialize() throws JSONException {
        JSONObject json = new JSONObject();
        if (reference != null) {
            json.put(REFERENCE, reference.getKey());
        }
        JSONArray styleArray = new JSONArray();
        for (ImageRequest style : styles) {
            styleArray.put(style.toJson());
        }
        json.put(STYLES, styleArray);
        return json;
    }

    /** Quotes a key for the log. */
    static String describeKey(String key) {
        // For example, abc gives 'abc' and a null key gives 'null'.
        return "'" + key + "'";
    }

    /**
     * Appends this item's requests after whatever the given list already holds.
     */
    void collectStyles(List styles) {
        styles.addAll(this.styles);
    }

    @Override
    public ReferenceRecord getReference() {
        return reference;
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
