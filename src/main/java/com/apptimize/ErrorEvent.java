/*
 * Wraps one image request as an experiment event that is read from and written to JSON under a
 * single key, and hands itself to a visitor through its own visit overload.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A segment of an experiment that asks for images to be loaded: its style is the image request.
 */
public class ErrorEvent implements BaseEvent {
    private static final String STYLE = "style";

    private final ImageRequest style;

    ErrorEvent(ImageRequest style) {
        this.style = style;
    }

    static ErrorEvent fromJson(JSONObject json, LifecycleHost host) throws JSONException {
        // The style object is required, because getJSONObject throws JSONException when it is
        // absent.
        return new ErrorEvent(ImageRequest.fromJson(json.getJSONObject(STYLE)));
    }

    JSONObject serialize() throws JSONException {
        // Writes the style under the same key that fromJson reads.
        return new JSONObject().put(STYLE, style.toJson());
    }

    ImageRequest getStyle() {
        return style;
    }

    @Override
    public boolean accept(EventVisitor visitor) {
        return visitor.visit(this);
    }
}
