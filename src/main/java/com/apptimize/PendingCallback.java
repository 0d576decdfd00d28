/*
 * Pairs a RequestOwner with a Counter callback and a cancelled flag that starts false.
 */
package com.apptimize;

class PendingCallback {
    final RequestOwner owner;
    boolean cancelled;

    PendingCallback(RequestOwner owner, Counter callback) {
        this.owner = owner;
        this.cancelled = false;
        this.callback = callback;
    }

    Counter callback;
}
