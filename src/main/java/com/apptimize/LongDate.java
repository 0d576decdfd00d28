/*
 * Lets a nullable Long timestamp feed Date's constructor, which takes a primitive.
 */
package com.apptimize;

import java.util.Date;

/** A Date made from a boxed timestamp in milliseconds; a null timestamp is the epoch. */
class LongDate extends Date {

	LongDate(Long timestamp) {
		super(timestamp == null ? 0L : timestamp);
	}
}
