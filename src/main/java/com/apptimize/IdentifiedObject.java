/*
 * Abstract activity listener whose name is fixed at construction from a caller tag, and whose run
 * forwards to onActivity.
 */
package com.apptimize;

public abstract class IdentifiedObject implements ActivityListener {
    String name;

    public IdentifiedObject() {
        name = CallTracer.callerTag(this);
    }

    public String getName() {
        return name;
    }

    public void run(android.app.Activity activity) { onActivity(activity); }
}
