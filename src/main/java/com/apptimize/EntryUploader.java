/*
 * Public calls only post tasks to the owner's request thread; the *Internal statics do the work
 * there, so the store, userId and userIdPending are touched by that thread alone. A flush drains
 * the store, opens the connection, sets a fresh latch, starts the posting thread and waits on the
 * latch. postEntries always counts the latch down.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues the entries that the request builders build and posts them to the server, all on the
 * request thread (RequestOwner). A flush POSTs the queued entries and the user id as one JSON object
 * to the URL prefix's ENTRIES_PATH; the post runs on a thread of its own (PostEntriesTask) and the
 * request thread waits for it at most a second (LatchWaitTask). While the core is disabled, entries
 * and user ids are recorded instead (owner.recorder).
 */
public class EntryUploader {

	static final String TAG = EntryUploader.class.getSimpleName();
	static final String ENTRIES_PATH = "/entries";
	/**
	 * When the queue reaches ten entries, addEntryInternal flushes.
	 */
	static final int BATCH_SIZE = 10;

	final RequestOwner owner;
	private final String urlPrefix;
	private final EntryStore store = new EntryStore();
	private final AtomicReference<CountDownLatch> latchRef = new AtomicReference<CountDownLatch>();
	private volatile boolean started;
	private String userId;
	private boolean userIdPending;

	public EntryUploader(LifecycleHost env, String urlPrefix) {
		this.owner = new RequestOwner(env);
		// A null prefix takes the default at construction, so a later Endpoints.setDefault doesn't
		// change this uploader.
		this.urlPrefix = urlPrefix == null ? Endpoints.getDefault() : urlPrefix;
	}

	/** Starts the request thread; the uploader's tasks refuse to run before. */
	public void start() {
		// Set before the thread starts, so the first task already sees it.
		started = true;
		owner.start();
	}

	public void addEntry(AbstractBuilder<?, ?> builder) {
		owner.post(new AddEntryTask(this, builder, store));
	}

	public void sendUserId(String userId) {
		owner.post(new UserIdSendTask(this, userId));
	}

	/** Posts what is queued, then waits for the post. */
	public void flush() {
		owner.post(new CleanupTask(this));
	}

	static void checkStarted(EntryUploader uploader) {
		if (!uploader.started) {
			throw new IllegalStateException(TAG);
		}
	}

	static void addEntryInternal(EntryUploader uploader, AbstractBuilder builder, EntryStore store) {
		try {
			// An entry whose build or toJson fails is logged and dropped, but the size check below
			// still runs.
			store.add(builder.build().toJson());
		} catch (JSONException e) {
			Logger.error(TAG, String.valueOf(e.getMessage()));
		}
		// For example, the tenth entry brings the size to 10 and flushes all ten.
		if (store.size() >= BATCH_SIZE) {
			flushInternal(uploader);
		}
	}

	static void sendUserIdInternal(EntryUploader uploader, String userId) {
		uploader.userId = userId;
		// The pending flag makes the flush post even with no entries, so a user id change is sent
		// on its own.
		uploader.userIdPending = true;
		flushInternal(uploader);
	}

	static void flushInternal(EntryUploader uploader) {
		List<JSONObject> entries = uploader.store.drain();
		// With nothing queued and no user id pending, no connection is made.
		if (entries.isEmpty() && !uploader.userIdPending) {
			return;
		}
		// The flag is cleared before connecting. If the URL fails, the drained entries and the
		// pending user id are dropped after logging.
		uploader.userIdPending = false;
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(uploader.urlPrefix + ENTRIES_PATH).openConnection();
		} catch (IOException e) {
			Logger.error(TAG, String.valueOf(e.getMessage()));
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		// The latch is stored before the posting thread starts, so the finally block in
		// postEntries always finds one.
		uploader.latchRef.set(latch);
		new Thread(new PostEntriesTask(uploader, entries, connection), TAG).start();
		// Runs inline, so the request thread blocks here and the next queued task waits for the
		// post or the wait's limit.
		new LatchWaitTask(uploader, latch).run();
	}

	static AtomicReference<CountDownLatch> getLatchRef(EntryUploader uploader) {
		return uploader.latchRef;
	}

	void postEntries(List entries, HttpURLConnection connection) {
		try {
			// userId was set on the request thread before Thread.start, which makes it visible
			// here. org.json's put drops a null value, so with no user id the body holds only
			// entries.
			JSONObject body = new JSONObject().put("userId", userId).put("entries", new JSONArray(entries));
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = connection.getResponseCode();
			// Any status outside 200 to 299 is logged as a warning: 204 passes and 404 warns. The
			// response body is never read.
			if (status / 100 != 2) {
				Logger.warn(TAG, "HTTP " + status);
			}
		} catch (IOException | JSONException e) {
			Logger.warn(TAG, String.valueOf(e.getMessage()));
		} finally {
			connection.disconnect();
			// Counted down in finally, so the waiting request thread is released on success, an
			// HTTP error or an exception alike.
			CountDownLatch latch = latchRef.get();
			if (latch != null) {
				latch.countDown();
			}
		}
	}
}
