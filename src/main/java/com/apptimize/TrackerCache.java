/*
 * Two maps keyed alike: one maps a key to a ViewTreeNode, the other to a list of Child handlers.
 * The constructor flag makes both weak or both insertion-ordered. Readers get snapshots:
 * trackers() copies the values, and keys() merges both key sets in order, trackers first. remove
 * drops a key from both maps.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** The view trackers and handler lists that the activity tracker keeps per activity, page or object. */
class TrackerCache<K> {
    private final Map<K, ViewTreeNode> trackers;
    private final Map<K, List<Child>> handlers;

    /** With weakKeys the entries go away with their key (activities and objects). */
    TrackerCache(boolean weakKeys) {
        if (weakKeys) {
            this.trackers = new WeakHashMap<K, ViewTreeNode>();
            this.handlers = new WeakHashMap<K, List<Child>>();
        } else {
            this.trackers = new LinkedHashMap<K, ViewTreeNode>();
            this.handlers = new LinkedHashMap<K, List<Child>>();
        }
    }

    ViewTreeNode getTracker(K key) {
        return this.trackers.get(key);
    }

    void putTracker(K key, ViewTreeNode tracker) {
        this.trackers.put(key, tracker);
    }

    List<Child> getHandlers(K key) {
        return this.handlers.get(key);
    }

    void putHandlers(K key, List<Child> list) {
        this.handlers.put(key, list);
    }

    Collection<ViewTreeNode> trackers() {
        // A copy, so callers can iterate while entries are added, removed or dropped with their
        // weak keys.
        return new ArrayList<ViewTreeNode>(this.trackers.values());
    }

    Set<K> keys() {
        Set<K> keys = new LinkedHashSet<K>(this.trackers.keySet());
        // A key present in only one map still appears, and one present in both appears once.
        keys.addAll(this.handlers.keySet());
        return keys;
    }

    void remove(K key) {
        this.trackers.remove(key);
        this.handlers.remove(key);
    }
}
