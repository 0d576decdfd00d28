/*
 * A set remembers every id ever tracked. trackVariant uploads an id only the first time it is
 * seen, and attach uploads every remembered id through the new uploader.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks the variants the user has seen: each variant id is uploaded once, as an entry, through the
 * uploader attached to it (those tracked before it is attached go when it is). A tracker made for one
 * variant id carries the facade's request to the core's tracker (VariantTrackTask).
 */
public class VariantTracker {

	static final String ENTRY_NAME = "variant";
	static final String VARIANT_ID = "variantId";

	final long variantId;
	private final Set<Long> tracked = new LinkedHashSet<Long>();
	private EntryUploader uploader;

	VariantTracker() {
		this(0);
	}

	VariantTracker(long variantId) {
		this.variantId = variantId;
	}

	public synchronized void attach(EntryUploader uploader) {
		this.uploader = uploader;
		// Attaching again uploads all remembered ids once more, to the new uploader.
		for (Long id : tracked) {
			upload(id);
		}
	}

	public synchronized void trackVariant(long id) {
		// add returns false for a repeat id, so a repeat is not uploaded again; ids tracked before
		// an uploader is attached wait for attach.
		if (tracked.add(id) && uploader != null) {
			upload(id);
		}
	}

	private void upload(long id) {
		// Each entry is named "variant" and has a single variantId field.
		uploader.addEntry(new ValueBuilder(new BuilderOptions(ENTRY_NAME, Collections.singletonMap(VARIANT_ID, id))));
	}
}
