/*
 * Bridges the connection to MessageDispatcher. onConnect builds a hello from the dispatcher's
 * appKey, version and environment and queues it on the dispatcher's transport. onMessage passes
 * each server message, with the dispatcher's host, to handleMessage.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** What the connection tells its MessageDispatcher: it opened (send the hello), a server message came. */
class TransportCallback {

	static final String HELLO = "hello";

	final MessageDispatcher dispatcher;

	TransportCallback(MessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/** The hello that opens a session: who the app is; the server answers it with its authentication. */
	void onConnect() {
		try {
			JSONObject hello = new JSONObject();
			hello.put("type", HELLO);
			hello.put("appKey", dispatcher.appKey);
			hello.put("version", dispatcher.version);
			hello.put("environment", dispatcher.environment);
			dispatcher.transport.send(hello);
		} catch (JSONException e) {
			Logger.error(MessageDispatcher.TAG, String.valueOf(e.getMessage()));
		}
	}

	void onMessage(JSONObject message) {
		dispatcher.handleMessage(message, dispatcher.host);
	}
}
