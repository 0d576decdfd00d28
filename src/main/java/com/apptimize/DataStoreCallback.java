/*
 * Every change the store reports leads to exactly one sendKeys call on the dispatcher, with no
 * filtering or batching here.
 */
package com.apptimize;

/** Hears the data store change (a reload, an applied experiment) and tells the server the parameter keys it now holds. */
class DataStoreCallback {

	final MessageDispatcher dispatcher;

	DataStoreCallback(MessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	void onChanged() {
		dispatcher.sendKeys();
	}
}
