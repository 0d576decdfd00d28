/*
 * Callback that makes sure the uploader has started, then runs its internal flush.
 */
package com.apptimize;

class CleanupTask extends Callback {

	final EntryUploader uploader;

	CleanupTask(final EntryUploader uploader) {
		this.uploader = uploader;
	}

	@Override
	public void run() {
		EntryUploader.checkStarted(uploader);
		EntryUploader.flushInternal(uploader);
	}

}
