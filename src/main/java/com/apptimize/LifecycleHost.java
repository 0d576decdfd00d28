package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LifecycleHost {

    private static final String alreadyStartedMessage = decode("");
    private EventBus events;
    private AtomicBoolean started = new AtomicBoolean(false);
    private List<Counter> listeners = new ArrayList<>();
    private ErrorReporter config;
    private Storage store;
    private SdkCore reporter;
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

    public LifecycleHost(ErrorReporter config, Storage store, SdkCore reporter) {
        this(config, store, reporter, null);
    }

    public LifecycleHost(ErrorReporter config, Storage store, SdkCore reporter, EventBus events) {
        this.config = config;
        this.store = store;
        this.reporter = reporter;
        EventBus eventBus = (events != null) ? events : new EventBus();
        this.events = eventBus;
        try {
            this.store.attach(this.events);
        } catch (IllegalStateException e) {
            throw e;
        }
        if (Counter.count != 0) {
            instanceCount++;
        }
    }

    public ErrorReporter getConfig() {
        return config;
    }

    public Storage getStore() {
        return store;
    }

    public SdkCore getReporter() {
        return reporter;
    }

    public EventBus getEvents() {
        return events;
    }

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

    public void addListener(Counter callback) {
        synchronized (listeners) {
            listeners.add(callback);
        }
    }
}
