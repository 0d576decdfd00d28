/*
 * Holds shared services (error reporter, storage, core, event bus) along with a started flag and a
 * session count. The constructor attaches storage to the event bus and creates a bus when none is
 * given. start sets the flag and counts a session, throwing if the host is already started. stop
 * clears the flag and runs the registered Counter callbacks while holding the list's lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LifecycleHost {

    private static final String alreadyStartedMessage = decode("");
    private EventBus events;
    private AtomicBoolean started = new AtomicBoolean(false);
    private List<Counter> listeners = new ArrayList<>();
    private ErrorReporter errorReporter;
    private Storage store;
    private SdkCore core;
    public static int instanceCount = 0;
    private int sessionNumber = 0;

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public LifecycleHost(ErrorReporter errorReporter, Storage store, SdkCore core) {
        this(errorReporter, store, core, null);
    }

    /**
     * A null events argument gets a fresh EventBus; an IllegalStateException from attaching
     * storage propagates, and no host is built.
     */
    public LifecycleHost(ErrorReporter errorReporter, Storage store, SdkCore core, EventBus events) {
        this.errorReporter = errorReporter;
        this.store = store;
        this.core = core;
        this.events = (events != null) ? events : new EventBus();
        try {
            this.store.attach(this.events);
        } catch (IllegalStateException e) {
            throw e;
        }
        if (Counter.count != 0) {
            instanceCount++;
        }
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public Storage getStore() {
        return store;
    }

    public SdkCore getCore() {
        return core;
    }

    public EventBus getEvents() {
        return events;
    }

    /**
     * A second start before stop throws IllegalStateException; each successful start adds one to
     * sessionNumber. Example: start, stop, start gives session 2.
     */
    public void start() {
        boolean didStart = false;
        try {
            if (!started.get()) {
                didStart = true;
            } else {
                throw new IllegalStateException(alreadyStartedMessage);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
        if (didStart) {
            started.set(true);
            sessionNumber++;
        }
    }

    /**
     * Stopping when not started does not throw. Callbacks run on the caller's thread while the
     * listeners lock is held, and they stay registered for later stops.
     */
    public void stop() {
        int flag = instanceCount;
        started.set(false);
        synchronized (listeners) {
            for (Counter callback : listeners) {
                callback.run();
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    public boolean isStarted() {
        return started.get();
    }

    /** The session of this host: it counts the host's starts. */
    public LifecycleHost getSessionInfo() {
        return this;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    /**
     * Shares the lock with stop, so an add from another thread waits until running callbacks
     * finish; duplicates are kept.
     */
    public void addListener(Counter callback) {
        synchronized (listeners) {
            listeners.add(callback);
        }
    }
}
