/*
 * Stands between the view-binding code and ActivityTracker. Page calls wrap the page in a new
 * PageRef each time, and object calls pass the object directly to the tracker. send fans each
 * event out to every listener added so far.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The activity tracker's hub: the bindings report to it the pages (such as fragments) and objects
 * that show views, so that the tracker tracks them, and the view trees send it their events, which
 * it hands to its listeners. Calls may come from any thread.
 */
public class ListenerHub implements EventSink {
    final ActivityTracker tracker;
    /**
     * CopyOnWriteArrayList lets addListener run on one thread while send iterates on another; each
     * send sees the listeners present when it began.
     */
    private final List<EventSink> listeners = new CopyOnWriteArrayList<EventSink>();

    ListenerHub(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    public void addListener(EventSink listener) {
        this.listeners.add(listener);
    }

    @Override
    public void send(JSONObject event) {
        // Listeners run in the order they were added, on the sender's thread; one that throws
        // stops delivery to those after it.
        for (EventSink listener : this.listeners) {
            listener.send(event);
        }
    }

    public void onPageShown(Object page, View view) {
        this.tracker.bindPage(new PageRef(page), view);
    }

    public void onPageRemoved(Object page) {
        this.tracker.removePage(new PageRef(page));
    }

    /** An object shows its view; clientHandle is the handle its client gave it, or null. */
    public void onObjectBound(Object obj, View view, Integer clientHandle) {
        this.tracker.bindObject(obj, view, clientHandle);
    }

    /** A bound object changed: its handlers are bound again. */
    public void onObjectChanged(Object obj) {
        this.tracker.syncObjectHandlers(obj);
    }

    public void onObjectRemoved(Object obj) {
        this.tracker.removeObjectHandlers(obj);
    }
}
