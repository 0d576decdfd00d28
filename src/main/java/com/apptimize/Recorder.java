/*
 * Stores each call as a list holding its key and then its arguments, and also sends it to the
 * event log. Both methods lock the recorder, so a copy is never taken partway through an append.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the calls the library made while its core was disabled, and writes each to the event log. */
class Recorder {

	private final List<List<Object>> records = new ArrayList<List<Object>>();

	synchronized void record(String key, Object... values) {
		List<Object> record = new ArrayList<Object>();
		record.add(key);
		record.addAll(Arrays.asList(values));
		records.add(record);
		// The log text is the key followed by the argument list; for example, key sync with
		// arguments 1 and true logs sync[1, true].
		EventLogger.record(key + record.subList(1, record.size()));
	}

	synchronized List<List<Object>> getRecords() {
		return new ArrayList<List<Object>>(records);
	}
}
