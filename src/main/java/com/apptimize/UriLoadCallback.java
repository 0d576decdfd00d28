/*
 * A Counter task that only logs how many bitmaps the loader holds when it runs.
 */
package com.apptimize;

/** The callback of an image load that another process asked for (ImageLoader.loadFromUrl): it logs the end. */
class UriLoadCallback extends Counter {

	final ImageLoader loader;

	UriLoadCallback(ImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		Logger.debug(ImageLoader.tag, "images loaded: " + loader.bitmaps.size());
	}
}
