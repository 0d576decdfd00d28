/*
 * Callback that waits up to one second on a latch, then clears the uploader's latch reference if
 * it still points to this latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchWaitTask extends Callback {

	final CountDownLatch latch;
	final EntryUploader uploader;

	LatchWaitTask(final EntryUploader uploader, final CountDownLatch latch) {
		this.uploader = uploader;
		this.latch = latch;
	}

	@Override
	public void run() {
		try {
			EntryUploader.checkStarted(uploader);
			// The await result is ignored, so a timeout continues exactly like a count-down.
			latch.await(1L, TimeUnit.SECONDS);
			EntryUploader.getLatchRef(uploader).compareAndSet(latch, null);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}

}
