/*
 * One callback naming the image URI that the server is asked to send.
 */
package com.apptimize;

import java.net.URI;

/** Asked for the images that the server sends itself (onFetch); they arrive in ImageLoader.onImageMessage. */
public interface ImageListener {

	void onFetch(URI uri);
}
