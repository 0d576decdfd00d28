/*
 * Forwards each image message to the ImageLoader it wraps.
 */
package com.apptimize;

import org.json.JSONObject;

/** The image loader's ListenerHandle. */
class ListenerImpl implements ListenerHandle {

	final ImageLoader loader;

	ListenerImpl(ImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onImageMessage(JSONObject message) {
		loader.onImageMessage(message);
	}
}
