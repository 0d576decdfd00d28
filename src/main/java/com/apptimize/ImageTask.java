/*
 * Supplies one unit of work's image requests to the image loader.
 */
package com.apptimize;

import java.util.List;

/** A unit of work whose image requests the image loader reads from disk first (onBegin) and then loads (onEnd). */
public interface ImageTask {

	List<ImageRequest> getItems();
}
