/*
 * Callback that makes sure the uploader has started, then has it post the held list of entries
 * over the held HttpURLConnection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesTask extends Callback {

	final List postedEntries;
	final HttpURLConnection connection;
	final EntryUploader uploader;

	PostEntriesTask(final EntryUploader uploader, final List postedEntries, final HttpURLConnection connection) {
		this.uploader = uploader;
		this.postedEntries = postedEntries;
		this.connection = connection;
	}

	@Override
	public void run() {
		EntryUploader.checkStarted(uploader);
		// The list and the connection are used exactly as they were captured at construction.
		uploader.postEntries(postedEntries, connection);
	}

}
