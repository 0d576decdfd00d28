/*
 * Gives access to the context's resources and keeps the latest loaded item list. Loading replaces
 * that list wholesale, then runs the caller's callback and, if one is set, the data updater.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/** The app's resources, and the items that activity configurations provide besides them. */
public class ResourceProvider {
    private final Context context;
    private final List<Item> items = new ArrayList<Item>();
    private DataUpdater dataUpdater;

    public ResourceProvider(Context context) {
        this.context = context;
    }

    Resources getResources() {
        return this.context.getResources();
    }

    void setDataUpdater(DataUpdater dataUpdater) {
        this.dataUpdater = dataUpdater;
    }

    /** Keeps the items in place of those loaded before, runs the callback and updates the views. */
    void loadItems(List<Item> loaded, Counter callback) {
        // Clear and add both happen under the list's lock, so another holder of that lock never
        // sees a half-replaced list.
        synchronized (this.items) {
            this.items.clear();
            this.items.addAll(loaded);
        }
        // The callback and the update run outside the lock.
        callback.run();
        // Until setDataUpdater is called, loading still stores the items and runs the callback but
        // triggers no update.
        if (this.dataUpdater != null) {
            this.dataUpdater.update();
        }
    }
}
