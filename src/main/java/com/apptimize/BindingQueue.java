/*
 * Each change takes the queue's lock only while the state changes, then calls the listeners
 * outside it. sync adds a handler list once and remove drops it, both matched by identity.
 * getBound hands out a copy, so callers can iterate without the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds the current view configuration and the handler lists that are bound to it, and tells
 * its listeners whenever either changes so that the views are refreshed.
 */
class BindingQueue {

    /** Told when the configuration or the bound handler lists change. */
    interface Listener {
        void onTriggered();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final List<List<Child>> bound = new ArrayList<List<Child>>();
    private JSONObject current;

    synchronized JSONObject getCurrent() {
        return this.current;
    }

    void setCurrent(JSONObject configuration) {
        synchronized (this) {
            this.current = configuration;
        }
        // The listeners run after the lock is released, so a slow listener never holds up other
        // threads that read or change the queue.
        trigger();
    }

    void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    /** Binds the handler list (once) and asks for a refresh. */
    void sync(List<Child> handlers) {
        synchronized (this) {
            if (!containsList(handlers)) {
                this.bound.add(handlers);
            }
        }
        // Listeners are called even when the list was already bound, so a repeated sync still asks
        // for a refresh.
        trigger();
    }

    void remove(List<Child> handlers) {
        boolean removed = false;
        synchronized (this) {
            for (int i = 0; i < this.bound.size(); i++) {
                // Matching is by identity, not equals: two distinct lists with the same handlers
                // are separate entries, and removing one leaves the other bound.
                if (this.bound.get(i) == handlers) {
                    this.bound.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        // Listeners hear only of a real removal; removing a list that was never bound changes
        // nothing.
        if (removed) {
            trigger();
        }
    }

    synchronized List<List<Child>> getBound() {
        return new ArrayList<List<Child>>(this.bound);
    }

    private boolean containsList(List<Child> handlers) {
        for (List<Child> list : this.bound) {
            if (list == handlers) {
                return true;
            }
        }
        return false;
    }

    private void trigger() {
        for (Listener listener : this.listeners) {
            listener.onTriggered();
        }
    }
}
