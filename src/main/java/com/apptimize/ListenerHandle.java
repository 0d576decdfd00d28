/*
 * One callback taking an image message as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/** What the protocol side holds to hand image messages from the server to an image loader. */
public interface ListenerHandle {

	void onImageMessage(JSONObject message);
}
