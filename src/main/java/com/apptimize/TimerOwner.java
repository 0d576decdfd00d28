/*
 * Drives a polling client. connect starts the shared handler thread when needed, queues the hello
 * and schedules a daemon Timer whose ticks reach poll. disconnect cancels the timer, clears
 * readiness and discards queued messages. Outgoing messages wait in a bounded queue until a poll
 * drains them. The handler is static, so all instances share one protocol thread, which is
 * recreated only after that thread has died.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The protocol's connection to the server, over HTTP at the URL prefix. While connected, a timer
 * (TimerTaskAdapter) starts a poll on the protocol thread's handler every POLL_MILLIS: the poll POSTs
 * the messages waiting to go out (form field MESSAGES, a JSON array) and hands each message of the
 * response body (a JSON array) to the TransportCallback. Connecting queues the callback's hello first.
 */
class TimerOwner {

	static final String TAG = TimerOwner.class.getSimpleName();
	static final String MESSAGES = "messages";
	static final long POLL_MILLIS = 1000;

	/** The protocol thread's handler, on which the polls and the server's messages are handled. */
	static Handler handler;

	private final String urlPrefix;
	private final ResponseProvider provider;
	private final TransportCallback callback;
	private final LifecycleHost host;
	/**
	 * Capacity 100; each poll drains it entirely, so messages added between polls go out in the
	 * next request.
	 */
	private final BoundedQueue<JSONObject> outbox = new BoundedQueue<JSONObject>(100);
	private Timer timer;
	private volatile boolean ready;

	TimerOwner(String urlPrefix, ResponseProvider provider, TransportCallback callback, LifecycleHost host) {
		// A null prefix falls back to Endpoints.getDefault().
		this.urlPrefix = urlPrefix == null ? Endpoints.getDefault() : urlPrefix;
		this.provider = provider;
		this.callback = callback;
		this.host = host;
	}

	synchronized void connect() {
		// When already connected, a second connect neither sends the hello again nor adds a second
		// timer.
		if (timer != null) {
			return;
		}
		// Class lock, because the handler is static and shared by every instance.
		synchronized (TimerOwner.class) {
			if (handler == null || !handler.getLooper().getThread().isAlive()) {
				HandlerThread thread = new HandlerThread(TAG);
				thread.start();
				handler = new Handler(thread.getLooper());
			}
		}
		// The hello is queued before the timer starts, so the first poll, scheduled with no delay,
		// carries it.
		callback.onConnect();
		// A daemon timer, so it never keeps the process alive.
		timer = new Timer(TAG, true);
		timer.schedule(new TimerTaskAdapter(this), 0, POLL_MILLIS);
	}

	synchronized void disconnect() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ready = false;
		// Queued messages are discarded, not sent; reset therefore drops anything not yet polled.
		outbox.drain();
	}

	/** Drops the connection and what it had queued, and connects again. */
	void reset() {
		disconnect();
		connect();
	}

	void send(JSONObject message) {
		outbox.add(message);
	}

	/** True once a poll has reached the server, until the connection drops. */
	boolean isReady() {
		return ready;
	}

	String getEndpoint() {
		return urlPrefix;
	}

	synchronized boolean isConnected() {
		return timer != null;
	}

	/** One exchange with the server; run by TimerTaskAction on the handler's thread. */
	void poll() {
		// Skips the poll when disconnected, or when the host's core exists and is disabled; a null
		// host or core does not stop polling.
		if (!isConnected() || (host != null && host.getCore() != null && !host.getCore().isEnabled())) {
			return;
		}
		List<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
		// The queue is emptied as the form is built, whatever the outcome of the request.
		form.add(Pair.create(MESSAGES, new JSONArray(outbox.drain()).toString()));
		try {
			String body = provider.createResponse(URI.create(urlPrefix), new RequestHeaders().set("Accept", "application/json"), form).execute().trim();
			ready = true;
			// An empty or whitespace-only body counts as zero messages; any other body must be a
			// JSON array of objects.
			JSONArray messages = body.isEmpty() ? new JSONArray() : new JSONArray(body);
			for (int i = 0; i < messages.length(); i++) {
				callback.onMessage(messages.getJSONObject(i));
			}
		} catch (IOException | JSONException e) {
			// A network or parse failure only marks the connection not ready and logs; the timer
			// keeps polling.
			ready = false;
			Logger.warn(TAG, String.valueOf(e.getMessage()));
		}
	}
}
