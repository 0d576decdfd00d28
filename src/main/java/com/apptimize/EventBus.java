/*
 * Links this process to the broker by binding to ApptimizeService and exchanging Messengers.
 * initialize starts the bus's own HandlerThread and reply Messenger, activate (or start after
 * activate) binds, and onServiceConnected sends a registration carrying this process's pid. Each
 * value event is written to the record, turned into a sync message and posted as a task to the
 * bus's looper: at once for reportEvent, after RECORD_DELAY_MS for recordEvent. send queues into
 * pending whenever no registered service is known, and flushPending drains that queue once the
 * broker answers. The service Messenger and the registration flags are guarded by the bus's
 * monitor, and the pending list by its own lock.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The core's transport once it is initialized: this process's link to the broker of the service
 * process. Value events go to the broker as sync messages, kept pending until the broker has
 * answered the registration; each is also written to the bus's event record. The broker's messages
 * come back on the bus's own looper (EventHandler, MessageDispatchTask): 1 a feature's checksum
 * changed, 2 a refresh, 4 the registration answer, 3 flush (arg1 0) or close the record, 5 shutdown.
 */
class EventBus implements EventTransport, ServiceConnection {

	static final String TAG = EventBus.class.getSimpleName();

	/** How long a recorded event waits before it is sent, so that bursts travel together. */
	static final long RECORD_DELAY_MS = 1000L;

	/**
	 * Null on the default bus; handleUpdate and handleMessage then find no feature and do nothing.
	 */
	final SdkCore core;
	final Context context;
	final ErrorReporter reporter;

	/** The event record of this process; open while the bus runs. */
	PrintWriter writer;
	/**
	 * Volatile because send reads it without a lock; once it is true, send drops messages instead
	 * of sending or queueing them.
	 */
	volatile boolean disabled;
	/**
	 * Null until initialize runs; until then reportEvent and recordEvent put their messages
	 * straight into pending.
	 */
	EventHandler handler;

	/**
	 * Messages that are waiting for a registered service, in arrival order, guarded by their own
	 * lock.
	 */
	private final List<Message> pending = new ArrayList<Message>();
	private HandlerThread thread;
	/**
	 * Attached to the registration so the broker's answers arrive on the handler's looper.
	 */
	private Messenger replyTo;
	private Messenger service;
	/**
	 * True only from the broker's registration answer (flushPending) until the next connect,
	 * disconnect or stop; send needs this flag as well as a service.
	 */
	private boolean registered;
	/**
	 * Set by activate and never cleared, so every later start binds again.
	 */
	private boolean active;
	/**
	 * Holds bindService's result, so stop unbinds only a live binding and bind never binds twice.
	 */
	private boolean bound;

	/** A bus that is linked to no core (the lifecycle host's default). */
	EventBus() {
		this(null, null, null);
	}

	EventBus(SdkCore core, Context context, ErrorReporter reporter) {
		this.core = core;
		this.context = context;
		this.reporter = reporter;
	}

	/** The sync message of a value event, with the keys the broker reads. */
	static Message syncMessage(String featureKey, String name, long value, Object[] args) {
		// The keys are indices into the broker's shared string table, so both sides of the bundle
		// use the same names.
		final String[] keys = ServiceMessageBroker.strings;
		Bundle data = new Bundle();
		data.putString(keys[11], featureKey);
		data.putString(keys[10], name);
		data.putLong(keys[8], value);
		data.putInt(keys[12], android.os.Process.myPid());
		// args travel as a Serializable array, so every argument must be serializable for the
		// bundle to cross processes.
		data.putSerializable(keys[13], args);
		Message msg = Message.obtain(null, 5);
		msg.setData(data);
		return msg;
	}

	/** Sends a message to the broker, or keeps it until the broker has answered the registration. */
	static void processMessage(EventBus bus, Message msg) {
		bus.send(msg);
	}

	@Override
	public synchronized void initialize() {
		// A second call keeps the existing thread and handler.
		if (handler != null) {
			return;
		}
		thread = new HandlerThread(TAG);
		thread.start();
		handler = new EventHandler(this, thread.getLooper());
		replyTo = new Messenger(handler);
	}

	@Override
	public synchronized void start() {
		if (context != null) {
			if (writer != null) {
				writer.close();
			}
			try {
				// Append mode, in a file named after the class in the app's files directory; any
				// earlier writer is closed first so repeated starts don't leave it open.
				writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), TAG), true));
			} catch (IOException e) {
				// A failed open is only logged, and start goes on to bind.
				Logger.error(TAG, TAG, e);
			}
		}
		// Binds only if activate has run, so start alone never connects.
		if (active) {
			bind();
		}
	}

	@Override
	public synchronized void stop() {
		if (bound) {
			// Skipped when not bound, because unbindService throws for a connection that is not
			// registered.
			context.unbindService(this);
			bound = false;
		}
		// Clearing both fields makes later sends queue into pending until a new registration
		// answer arrives.
		service = null;
		registered = false;
		if (handler != null) {
			// Message 3 with arg1 1 closes the record on the bus's thread instead of on the
			// caller's thread.
			handler.obtainMessage(3, 1, 0).sendToTarget();
		}
	}

	@Override
	public synchronized void activate() {
		active = true;
		bind();
	}

	private void bind() {
		if (!bound && context != null) {
			// A false result leaves bound false, so a later call tries again.
			bound = context.bindService(new Intent(context, ApptimizeService.class), this, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void reportEvent(String featureKey, String name, long value, Object[] args) {
		// The event is recorded before it is sent, so it is written even if it ends up queued.
		record(featureKey, name, value, args);
		Message msg = syncMessage(featureKey, name, value, args);
		// Before initialize there is no looper, so the message waits in pending until
		// flushPending.
		if (handler == null) {
			keep(msg);
		} else {
			handler.post(new RlMessageTask(this, msg));
		}
	}

	@Override
	public void recordEvent(String featureKey, String name, long value, Object[] args) {
		record(featureKey, name, value, args);
		Message msg = syncMessage(featureKey, name, value, args);
		if (handler == null) {
			keep(msg);
		} else {
			handler.postDelayed(new RlDelayedMessageTask(this, msg), RECORD_DELAY_MS);
		}
	}

	@Override
	public int getPendingCount() {
		synchronized (pending) {
			return pending.size();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Called on the main thread; the monitor is held only to swap in the new Messenger, and
		// registered is reset so nothing goes out before the broker answers this registration.
		Messenger target = new Messenger(binder);
		synchronized (this) {
			service = target;
			registered = false;
		}
		Bundle data = new Bundle();
		data.putInt(ServiceMessageBroker.strings[0], android.os.Process.myPid());
		Message register = Message.obtain(null, 1);
		register.setData(data);
		// Tells the broker where to send its answer and its later messages.
		register.replyTo = replyTo;
		try {
			target.send(register);
		} catch (RemoteException e) {
			// A failed registration is only logged; registered stays false and events keep
			// queueing.
			Logger.error(TAG, TAG, e);
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// bound is left as it is, so the binding stays and the system may call onServiceConnected
		// again.
		service = null;
		registered = false;
	}

	/** 1: the service's checksum for a feature changed; compare it with this process's. */
	void handleUpdate(Message msg) {
		Bundle data = msg.getData();
		String featureKey = data.getString(ServiceMessageBroker.strings[3]);
		long value = data.getLong(ServiceMessageBroker.strings[4]);
		// Without a core, or for a key that has no registered handler, the update is ignored.
		FeatureHandler feature = core == null ? null : core.getHandler(featureKey);
		if (feature != null) {
			// A null name only reads this process's checksum, so the comparison runs without
			// replaying any call.
			new ChecksumVerifier(this, featureKey, value, feature.currentValue(null, null)).verify();
		}
	}

	/** 2: a refresh the service broadcast: run the named bound method of the feature here too. */
	void handleMessage(Message msg) {
		Bundle data = msg.getData();
		String featureKey = data.getString(ServiceMessageBroker.strings[1]);
		String name = data.getString(ServiceMessageBroker.strings[2]);
		FeatureHandler feature = core == null ? null : core.getHandler(featureKey);
		if (feature != null) {
			// Null args replay the method with no arguments, and a name that is not bound only
			// logs a warning.
			feature.currentValue(name, null);
		}
	}

	/** 4: the broker answered the registration; send what waited for it. */
	void flushPending() {
		synchronized (this) {
			// Set before the drain, so messages that arrive during it go straight to the service.
			registered = true;
		}
		List<Message> waiting;
		synchronized (pending) {
			// The list is copied and cleared under the lock and the messages are sent outside it;
			// a message that fails is added back by keep for the next registration.
			waiting = new ArrayList<Message>(pending);
			pending.clear();
		}
		for (Message msg : waiting) {
			send(msg);
		}
	}

	private void send(Message msg) {
		if (disabled) {
			return;
		}
		Messenger target;
		synchronized (this) {
			// A known service is not enough: until the registration is answered, messages queue.
			target = registered ? service : null;
		}
		if (target == null) {
			keep(msg);
			return;
		}
		try {
			target.send(msg);
		} catch (RemoteException e) {
			Logger.error(TAG, TAG, e);
			// The message goes back into pending and is sent again at the next flushPending.
			keep(msg);
		}
	}

	private void keep(Message msg) {
		synchronized (pending) {
			pending.add(msg);
		}
	}

	private void record(String featureKey, String name, long value, Object[] args) {
		// Read once into a local, so the write uses the same writer the null check saw even if
		// start swaps it.
		PrintWriter out = writer;
		if (out != null) {
			// One tab-separated line per event: key, name, value and the args as Arrays.toString
			// renders them, for example key, name, 42 and [a, 1]; null args print as null.
			out.println(featureKey + '\t' + name + '\t' + value + '\t' + Arrays.toString(args));
		}
	}
}
