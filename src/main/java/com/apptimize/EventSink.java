/*
 * A one-method callback that receives each event as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/** Where view nodes send the events of the rules that match their views (MessageDispatcher). */
public interface EventSink {

	void send(JSONObject event);
}
