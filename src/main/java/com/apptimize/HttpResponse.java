/*
 * Makes one blocking POST per execute call. It sets connect and read timeouts of ten seconds,
 * sends the form fields as a URL-encoded body with any extra headers, and returns the body decoded
 * as UTF-8. A status outside 200 to 299 becomes an IOException, and the connection is disconnected
 * in every case.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** A real HTTP exchange: POSTs the form data, URL-encoded, with the headers, and reads the body back. */
class HttpResponse implements Response {

	static final int TIMEOUT_MILLIS = 10000;

	private final URI uri;
	private final RequestHeaders headers;
	private final List<Pair<String, String>> formData;

	HttpResponse(URI uri, RequestHeaders headers, List<Pair<String, String>> formData) {
		this.uri = uri;
		this.headers = headers;
		this.formData = formData;
	}

	@Override
	public String execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Extra headers are set after Content-Type, so a header of that name replaces it.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.asMap().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			StringBuilder form = new StringBuilder();
			for (Pair<String, String> field : formData) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Names and values are URL-encoded and the pairs joined by &: (a, 1 2) and (b,
				// x&y) give a=1+2&b=x%26y. An empty list sends an empty body.
				form.append(URLEncoder.encode(field.first, "UTF-8")).append('=').append(URLEncoder.encode(field.second, "UTF-8"));
			}
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = connection.getResponseCode();
			// Integer division keeps only 2xx. 204 gives 2 and passes; 304 and 404 give 3 and 4
			// and throw; getResponseCode's -1 for an unreadable response gives 0 and throws.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " from " + uri);
			}
			return new String(CryptoUtils.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
		} finally {
			// Runs on success and on every exception.
			connection.disconnect();
		}
	}
}
