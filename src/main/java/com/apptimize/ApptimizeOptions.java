/*
 * Caller-supplied options: the log levels and an optional device name, whose setter returns this
 * for chaining.
 */
package com.apptimize;

/** Options that the library's caller hands in. */
public class ApptimizeOptions {

	/** The levels of the library's log. */
	public enum LogLevel {
		VERBOSE,
		DEBUG,
		INFO,
		WARNING,
		ERROR
	}

	private String deviceName;

	/** The name under which this device shows; null names it by its model and id. */
	public String getDeviceName() {
		return deviceName;
	}

	public ApptimizeOptions setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		return this;
	}
}
