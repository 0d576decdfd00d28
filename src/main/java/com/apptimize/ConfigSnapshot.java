/*
 * An immutable pair of a snapshot's date and text. The Date is kept as given, so changing it
 * outside changes the snapshot.
 */
package com.apptimize;

import java.util.Date;

/** A snapshot file that the config cache reads: when it was written and what it holds. */
public class ConfigSnapshot {
	private final Date date;
	private final String text;

	public ConfigSnapshot(Date date, String text) {
		this.date = date;
		this.text = text;
	}

	public Date getDate() {
		return date;
	}

	public String getText() {
		return text;
	}
}
