/*
 * Holds one SharedTracker reference, set and read by package code. It stays null until setTracker
 * is called.
 */
package com.apptimize;

/** The source of the data shown in tracked views; it keeps the tracker that shows them. */
public class DataSource {
    private SharedTracker tracker;

    void setTracker(SharedTracker tracker) {
        this.tracker = tracker;
    }

    SharedTracker getTracker() {
        return this.tracker;
    }
}
