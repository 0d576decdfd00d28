package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Helper to dispatch execution on the UI thread.
 */
public class UiThreadDispatcher
{
    static final String tag;
    private final ActivityHolder activityHolder = new ActivityHolder(this);
    private final TaskExecutor taskQueue = new TaskExecutor(ExecutorHolder.executor);
    Thread uiThread = null;
    private boolean running = false;
    private Activity currentActivity = null;
    private static final String[] messages;
    
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            messages[n] = decode(encoded[n]);
        }
        tag = UiThreadDispatcher.class.getSimpleName();
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public void activityResumed(Activity activity) {
        activityHolder.resumed(activity);

        // Trigger executing callbacks for the activity
        runOnActivity();
    }

    /**
     * Notifies the activity holder that the activity was paused.
     */
    public void activityPaused(Activity activity) {
        activityHolder.paused(activity);
    }

    /**
     * Execute a task on the UI thread attached to the specified view, or executes immediately
     * if on the main thread.
     */
    public void runOnView(View view, Counter task) {
        if (AppUtils.isMainThread()) {
            runGuarded(task);
            if (ActivityTracker.debugMode) {
                view.post(wrapTask(task));
            }
        } else {
            view.post(wrapTask(task));
        }
    }

    /**
     * Posts this task to run on the view's UI thread.
     */
    public void postToView(View view, Counter task) {
        view.post(wrapTask(task));
    }

    private Counter wrapTask(Counter task) {
        return new ActivityTask(this, task);
    }

    public synchronized void runGuarded(Counter task) {
        Thread prevThread = this.uiThread;
        this.uiThread = Thread.currentThread();
        boolean prevRunning = this.running;
        this.running = true;

        try {
            Dispatcher.run(tag, task);
        } finally {
            this.uiThread = prevThread;
            this.running = prevRunning;
        }
    }

    public void queueWrapped(Counter task) {
        queueTask(new DispatchTask(this, task));
    }

    /**
     * Runs the task when the current activity is available.
     */
    public void runSafely(Counter task) {
        runWithActivity(new ActivityCallbackTask(this, task));
    }

    public void runWithActivity(IdentifiedObject task) {
        // Inside the UI loop on its thread the task runs right away.
        if (running && uiThread == Thread.currentThread()) {
            try {
                if (CallTracer.current != null) {
                    CallTracer.current.logEvent(task);
                }
                task.run(activityHolder.getActivity());
            } finally {
                if (CallTracer.current != null) {
                    CallTracer.current.pop();
                }
            }
            if (!ActivityTracker.debugMode) {
                return;
            }
        }
        // Otherwise attach this task to the next activity,
        // which will execute it when available.
        activityHolder.add(task);
        runOnActivity();
    }

    private void runOnActivity() {
        final Activity activity = activityHolder.getActivity();
        if (activity == null) {
            Logger.warn(tag, messages[3]);
            return;
        }

        // Schedule all callbacks to be executed on the current activity.
        activity.runOnUiThread(new ActivityRunnable(this, activity));
    }

    synchronized void drainCallbacks(Activity activity) {
        final boolean debugMode = ActivityTracker.debugMode;

        // Verify that the current activity is the one we wanted to run on.
        if (activityHolder.getActivity() != activity) {
            Logger.debug(tag, messages[0]);
            return;
        }

        Thread prevThread = uiThread;
        uiThread = Thread.currentThread();
        boolean prevRunning = running;
        running = true;
        Activity prevActivity = currentActivity;
        currentActivity = activity;

        try {
            // Run callbacks that are attached to this activity until there aren't
            // any left.
            IdentifiedObject task = activityHolder.poll(activity);
            do {
                if (task == null) {
                    return;
                }
                Dispatcher.run(tag, new CallbackRunnable(this, task, activity));
                task = activityHolder.poll(activity);
            } while (!debugMode);
        } finally {
            uiThread = prevThread;
            running = prevRunning;
            currentActivity = prevActivity;
        }
    }

    public void queueTask(Counter task) {
        taskQueue.submit(task);
    }

    /**
     * Checks that the current thread is the Apptimize thread.
     */
    public void checkThread() {
        if (!BuildFlags.checksEnabled) {
            // Check is skipped when disabled.
            return;
        }

        // Ensure that the current thread is the Apptimize thread.
        if (uiThread != Thread.currentThread()) {
            Logger.error(tag, messages[1]);
            throw new IllegalStateException(messages[2]);
        }
    }

    public void checkActivity(final Activity activity) {
        if (activityHolder.getActivity() != activity) {
            Logger.error(tag, messages[7]);
            throw new IllegalStateException(messages[6]);
        }
    }

    /**
     * Verifies that the current thread is the correct one and that execution is in a
     * call-back.
     */
    public void checkRunning() {
        checkThread();
        if (!running) {
            Logger.error(tag, messages[5]);
            throw new IllegalStateException(messages[4]);
        }
    }
}
