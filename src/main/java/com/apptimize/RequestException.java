/*
 * Unchecked, so it can pass through callers that declare no exceptions.
 */
package com.apptimize;

/** A rule value that should name an image is no valid URI; it stops the processing of the requests. */
public class RequestException extends RuntimeException {

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
