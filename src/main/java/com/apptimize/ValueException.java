/*
 * A checked exception that carries a message and the underlying cause.
 */
package com.apptimize;

/** A view property that could not be read or written. */
public class ValueException extends Exception {

	public ValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
