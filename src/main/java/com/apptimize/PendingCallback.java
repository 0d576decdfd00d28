package com.apptimize;

class PendingCallback {
    final RequestOwner owner;
    boolean cancelled;

    PendingCallback(RequestOwner owner, Counter cancelCallback) {
        this.owner = owner;
        this.cancelled = false;
        this.callback = cancelCallback;
    }

    Counter callback;
}
