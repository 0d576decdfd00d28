/*
 * An immutable record of a feature key, a call name, its arguments and two checksums. Its only
 * behavior is formatting them as one line.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * The payload of a state mismatch that the service's broker reports: replaying a call that another
 * process reported gave the service another checksum for the feature than the sender had.
 */
class ResultCallback {

	final ServiceMessageBroker broker;
	final String featureKey;
	final String name;
	final Object[] args;
	final long expectedValue;
	final long currentValue;

	ResultCallback(ServiceMessageBroker broker, String featureKey, String name, Object[] args, long expectedValue, long currentValue) {
		this.broker = broker;
		this.featureKey = featureKey;
		this.name = name;
		this.args = args;
		this.expectedValue = expectedValue;
		this.currentValue = currentValue;
	}

	@Override
	public String toString() {
		// Example: feature f, call set, args [1, 2], expected 7 and current 9 print as f:set[1, 2]
		// 7/9.
		return featureKey + ':' + name + Arrays.toString(args) + ' ' + expectedValue + '/' + currentValue;
	}
}
