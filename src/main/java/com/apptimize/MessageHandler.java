/*
 * Gives every operation a default, so a subclass overrides only the ones its role needs. The
 * cross-process methods do nothing or return null, refresh() broadcasts an empty message, and each
 * server message kind is logged to the event log.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

import org.json.JSONObject;

/**
 * A handler of the library's messages, in two roles. Across processes (the core): the service's
 * Messenger, a value event from another process, and the broadcasts of refreshes and value
 * changes to the client processes; a process with no clients has nothing to send. For the server
 * protocol (MessageDispatcher): refresh and the handlers of each server message kind.
 */
abstract class MessageHandler {

	public Messenger getMessenger() {
		// Null means this handler offers no Messenger for other processes to send to.
		return null;
	}

	public void handleSyncEvent(Message msg) {
	}

	public void broadcast(Message msg) {
	}

	public void broadcastChange(String key, long value) {
	}

	/** The server asked for a refresh: the client processes refresh too. */
	public void refresh() {
		// Sends an empty obtained Message through broadcast(), which does nothing here unless a
		// subclass overrides it.
		broadcast(Message.obtain());
	}

	/** The server's messages of each kind; by default each goes to the event log under its kind. */
	public void handleUpdate(JSONObject message) {
		EventLogger.logValue("update", message);
	}

	public void handleRequest(JSONObject message) {
		EventLogger.logValue("request", message);
	}

	public void handleCompletion(JSONObject message) {
		EventLogger.logValue("completion", message);
	}

	public void handleAction(JSONObject message) {
		EventLogger.logValue("action", message);
	}

	public void handleSelection(JSONObject message) {
		EventLogger.logValue("selection", message);
	}

	public void handleCommand(JSONObject message) {
		EventLogger.logValue("command", message);
	}
}
