/*
 * Keeps rule results across runs. refresh loads the stored map on the database's executor and
 * hands that same map to every listener; after start, a host callback saves the merged results of
 * all listeners. Listeners are keyed by name in insertion order. Both directions copy the listener
 * map under the monitor and run the database work outside it, so listeners may be added while a
 * load or save is in flight.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the evaluator's retained results in the database: refresh reads the stored results into
 * the listeners, and once started the engine stores their results again when the host stops.
 */
class ExperimentEngine {
    static final String TAG = ExperimentEngine.class.getSimpleName();
    static final String LISTENER_KEY = ExperimentEvaluator.class.getSimpleName();

    private final AppConfig config;
    private final LifecycleHost host;
    private final Map<String, EngineListener> listeners = new LinkedHashMap<String, EngineListener>();
    private boolean started;

    ExperimentEngine(ExperimentEvaluator evaluator, AppConfig config, LifecycleHost host) {
        this.config = config;
        this.host = host;
    }

    synchronized void addListener(String key, EngineListener listener) {
        // A key that is added again replaces the listener but keeps the position of its first
        // insertion.
        listeners.put(key, listener);
    }

    /** Stores the listeners' results whenever the host stops. */
    synchronized void start() {
        // Stops the host callback from being registered twice, which would save twice per stop.
        if (started) {
            return;
        }
        started = true;
        host.addListener(new Counter() {
            @Override
            public void run() {
                save();
            }
        });
    }

    /** Reads the stored results, on the database's executor, into every listener. */
    void refresh() {
        final Database database = config.getDatabase();
        database.execute(() -> {
            try {
                final Map<String, Boolean> stored = database.loadResults();
                // Iterates a copy so that addListener can run meanwhile; every listener receives
                // the same map instance.
                for (EngineListener listener : listenersCopy().values()) {
                    listener.onResultsLoaded(stored);
                }
            } catch (RuntimeException ex) {
                // Logged instead of thrown, because the task runs on the database's executor with
                // no caller to catch it.
                Logger.error(TAG, LISTENER_KEY, ex);
            }
        });
    }

    private void save() {
        final Database database = config.getDatabase();
        final Map<String, Boolean> results = new HashMap<String, Boolean>();
        for (EngineListener listener : listenersCopy().values()) {
            // Merged in insertion order, so for a name two listeners share, the later listener
            // wins; for example, {a=true} followed by {a=false} stores a=false.
            results.putAll(listener.getResults());
        }
        // Results are gathered on the calling thread, and only the write moves to the database
        // executor.
        database.execute(() -> {
            try {
                database.saveResults(results);
            } catch (RuntimeException ex) {
                Logger.error(TAG, LISTENER_KEY, ex);
            }
        });
    }

    private synchronized Map<String, EngineListener> listenersCopy() {
        return new LinkedHashMap<String, EngineListener>(listeners);
    }
}
