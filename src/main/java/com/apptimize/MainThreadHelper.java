/*
 * Runs the tracker's tasks on the main looper in two modes. Tasks given to post() are kept in a
 * shared pending list, so clearPending() can cancel any that have not started. Tasks given to
 * enqueue() bypass that list and always run. It also keeps a weak reference to the current
 * activity and forwards each add or notify to the base class's resumed or paused callbacks.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The UI thread dispatcher of the activity tracker: it posts the tracker's tasks to the main
 * looper (each runs as a dispatched call-back), can drop the posted ones that have not run yet,
 * and follows the tracked activity.
 */
public class MainThreadHelper extends UiThreadDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor. A runnable stays here from post() until it either runs or is
     * cleared.
     */
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    /** Posts a task that clearPending() may still drop. */
    void post(final Counter task) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    // If clearPending() removed this runnable after the handler had already
                    // dequeued it, the task is skipped here, so clearing wins even in that race.
                    if (!pending.remove(this)) {
                        return;
                    }
                }
                runGuarded(task);
            }
        };
        synchronized (this.pending) {
            this.pending.add(runnable);
        }
        this.handler.post(runnable);
    }

    /** Queues a task on the main thread; it always runs. */
    void enqueue(final Counter task) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                runGuarded(task);
            }
        });
    }

    void clearPending() {
        synchronized (this.pending) {
            for (Runnable runnable : this.pending) {
                this.handler.removeCallbacks(runnable);
            }
            this.pending.clear();
        }
    }

    void checkMainThread() {
        if (!AppUtils.isMainThread()) {
            throw new IllegalStateException("not on the main thread");
        }
    }

    void addActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
        activityResumed(activity);
    }

    void notifyActivity(Activity activity) {
        // The reference is cleared only when this same activity is held, so a late pause of an
        // older activity does not drop a newer one.
        if (this.activity.get() == activity) {
            this.activity = new WeakReference<Activity>(null);
        }
        activityPaused(activity);
    }

    Activity getActivity() {
        return this.activity.get();
    }
}
