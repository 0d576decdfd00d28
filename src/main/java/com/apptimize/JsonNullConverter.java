/*
 * Maps between JSON null and its wrapper: any wrapper becomes JSONObject.NULL, and any native
 * value becomes a new JsonValue built with its no-argument constructor.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonNullConverter implements ValueConverter<Object, JsonValue> {
    @Override
    public Object toNative(JsonValue value) {
        return JSONObject.NULL;
    }

    @Override
    public JsonValue toWrapper(Object value) {
        return new JsonValue();
    }

    @Override
    public Class<Object> nativeClass() {
        return Object.class;
    }

    @Override
    public Class<JsonValue> wrapperClass() {
        return JsonValue.class;
    }
}
