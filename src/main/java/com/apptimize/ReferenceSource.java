/*
 * Resolves a named reference to a value in three steps. It looks up the URL template in the
 * context's settings, expands it with the context's URL parameters and API version, and then reads
 * the context's value at that URL. A missing template or a null URL gives null.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A source that names a URL template in the context's settings' references; its value is the one
 * the context holds under the URL that the template builds.
 */
public class ReferenceSource extends ValueSource {

    final String reference;

    public ReferenceSource(String reference) {
        this.reference = reference;
    }

    @Override
    public Object getValue(ContextProvider context) {
        final String template = context.getSettings().getReferences().get(reference);
        // An unknown reference name gives null rather than an error.
        if (template == null) {
            return null;
        }
        try {
            final String url = TriggerCondition.buildUrl(template, context.getUrlParameters(), context.getApiVersion());
            return url == null ? null : context.getValue(url);
        } catch (MalformedURLException | UnsupportedEncodingException ex) {
            Logger.warn(TAG, reference, ex);
            return null;
        }
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.key(29), reference);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ':' + reference;
    }
}
