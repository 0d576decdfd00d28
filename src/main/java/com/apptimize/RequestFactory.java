/*
 * Implements ResponseProvider by building an HttpResponse from the URI, headers and form pairs;
 * the owner is only stored.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class RequestFactory implements ResponseProvider {

    final ResponseOwner owner;

    RequestFactory(ResponseOwner owner) {
        this.owner = owner;
    }

    @Override
    public Response createResponse(URI uri, RequestHeaders headers, List<Pair<String, String>> formData) {
        return new HttpResponse(uri, headers, formData);
    }
}
