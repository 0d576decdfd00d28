/*
 * Wraps one JSON event; toString prints the event, or the text null when the event is null.
 */
package com.apptimize;

import org.json.JSONObject;

/** A message that a rule sends once it matches a view: the event it carries. */
public class RuleMessage {

	private final JSONObject event;

	public RuleMessage(JSONObject event) {
		this.event = event;
	}

	public JSONObject getEvent() {
		return event;
	}

	@Override
	public String toString() {
		return String.valueOf(event);
	}
}
