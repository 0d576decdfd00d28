/*
 * Returns a Response whose execute performs the exchange for the given URI, headers and form
 * pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/** Makes the HTTP exchanges with the server: a POST of form data with the given headers. */
public interface ResponseProvider {
	Response createResponse(URI uri, RequestHeaders headers, List<Pair<String, String>> formData);
}
