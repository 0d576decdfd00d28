/*
 * Forwards each loaded bitmap, with its URI and generation, to the ImageLoader, which stores it
 * for that generation.
 */
package com.apptimize;

import android.graphics.Bitmap;
import java.net.URI;

/** Hands the fetcher's loaded images to the image loader, for the generation of requests that asked. */
class ImageCallback {

	final ImageLoader loader;

	ImageCallback(ImageLoader loader) {
		this.loader = loader;
	}

	void onImageLoaded(URI uri, Bitmap bitmap, int generation) {
		loader.storeBitmapForGeneration(uri, bitmap, generation);
	}
}
