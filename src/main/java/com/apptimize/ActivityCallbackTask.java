/*
 * Runs one callback when its activity is handed over. When call tracing is active, it logs the
 * callback's return first and pops the trace afterwards.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallbackTask extends IdentifiedObject {
    final Callback callback;
    final UiThreadDispatcher dispatcher;

    ActivityCallbackTask(UiThreadDispatcher dispatcher, Callback callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            if (CallTracer.current != null) {
                CallTracer.current.logReturn(callback);
            }
            callback.run();
        } finally {
            if (CallTracer.current != null) {
                CallTracer.current.pop();
            }
        }
    }
}
