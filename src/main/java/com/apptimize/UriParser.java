/*
 * Walks a value recursively and gathers every parseable string that has a scheme into an
 * insertion-ordered set; other leaf types are ignored. Nested containers of any mix are descended,
 * so a map inside a JSON array inside a collection is reached. getUris returns a copy, and reset
 * empties the set between passes.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the image URIs named by the values of the image loader's rules: a string, or the strings
 * inside JSON objects, arrays, maps and collections. Strings without a scheme name no image.
 */
class UriParser {

	final ImageLoader loader;
	/**
	 * A set, so a URI named twice is kept once, at its first position.
	 */
	private final Set<URI> uris = new LinkedHashSet<URI>();

	UriParser(ImageLoader loader) {
		this.loader = loader;
	}

	synchronized void reset() {
		uris.clear();
	}

	synchronized List<URI> getUris() {
		return new ArrayList<URI>(uris);
	}

	synchronized void collect(Object value) {
		if (value instanceof String) {
			add((String) value);
		} else if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				// Keys are never treated as URIs; only the values are.
				collect(object.opt(keys.next()));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				collect(array.opt(i));
			}
		} else if (value instanceof Map) {
			for (Object item : ((Map<?, ?>) value).values()) {
				collect(item);
			}
		} else if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				collect(item);
			}
		}
	}

	private void add(String text) {
		final URI uri;
		try {
			uri = new URI(text);
		} catch (URISyntaxException e) {
			// A schemeless string is skipped quietly, but an unparseable one aborts the whole
			// collect with a RequestException carrying the text.
			throw new RequestException(text, e);
		}
		if (uri.getScheme() != null) {
			uris.add(uri);
		}
	}
}
