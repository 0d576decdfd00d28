/*
 * Fans configurations out to registered listeners. publish wraps the delivery in a task queued on
 * the main-thread helper, and that task calls every listener with the activity and the
 * configuration. Listeners sit in a copy-on-write list, so one can be added while a delivery runs;
 * the running loop keeps iterating its earlier snapshot.
 */
package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Hands view configurations to its listeners on the main thread, in the order they were published. */
class EventSource {
    private final MainThreadHelper mainThread;
    private final Config opts;
    private final List<SourceListener> listeners = new CopyOnWriteArrayList<SourceListener>();

    EventSource(MainThreadHelper mainThread, Config opts) {
        this.mainThread = mainThread;
        this.opts = opts;
    }

    void addListener(SourceListener listener) {
        this.listeners.add(listener);
    }

    /** Publishes a configuration for all views. */
    void publish(final JSONObject configuration) {
        publish(null, configuration);
    }

    /** Publishes a configuration for the views of one activity (null: for all views). */
    void publish(final Activity activity, final JSONObject configuration) {
        // The loop runs later on the main thread, so a listener added before the task runs also
        // receives this configuration.
        this.mainThread.enqueue(new Counter() {
            @Override
            public void run() {
                for (SourceListener listener : listeners) {
                    listener.onConfiguration(activity, configuration);
                }
            }
        });
    }
}
