/*
 * Tracks whether the app is in the foreground by moving an AppState machine through INITIAL,
 * FOREGROUND, STOPPING and BACKGROUND. Activity callbacks registered in the constructor feed
 * trackActivity, markResumed and markPaused. The first activity added to an empty started set
 * drives onActivityStarted, which notifies the wrapped ForegroundListeners. handleStop moves to
 * STOPPING and fires or schedules the timer built around this tracker. onBackground only acts from
 * STOPPING, so a start that arrives during the delay cancels backgrounding. State changes happen
 * under the object lock, while listener callbacks run outside it over a copy-on-write list.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements LifecycleSource, ActivityObserver {
    /**
     * Log tag holding the class's simple name; it is assigned at the end of the static block,
     * after the strings table is published.
     */
    private static final String tag;
    /**
     * Four entries read by index: 0 and 1 are log messages for a repeated stop and an unexpected
     * start, and 3 and 2 are the class and method names matched in isCalledFromStackTrace.
     */
    private static final String[] strings;
    private final LifecycleHost host;
    private final ConfigCache config;
    /**
     * Guarded by the object lock; phase below is the last notified phase and is replayed to
     * listeners added later.
     */
    private AppState state;
    /**
     * Copy-on-write, so the notification loops iterate a snapshot while addListener may append
     * concurrently.
     */
    private List<ListenerWrapper> listeners;
    private HandlerTimer timer;
    private ActivityPhase phase;
    /**
     * Weak-keyed sets, so an activity that is garbage collected drops out without an explicit
     * removal.
     */
    Set<Activity> startedActivities;
    private Set<Activity> resumedActivities;
    /**
     * Points at the activity from the last start notification; it stays empty until then, so
     * notifyInitialState replays nothing to early listeners.
     */
    private WeakReference<Activity> currentActivity;
    public static boolean testMode;

    static {
        // Fills the four slots at class load: each pass XORs every character with one of five keys
        // chosen by its position mod 5, stores the result at the current index, and the switch on
        // next advances through slots 0, 1, 2, 3. The pass for slot 3 publishes the array and sets
        // tag.
        String[] decoded = new String[4];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (at < end) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 59;
                                break;
                            case 1:
                                key = 47;
                                break;
                            case 2:
                                key = 14;
                                break;
                            case 3:
                                key = 4;
                                break;
                            default:
                                key = 125;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            strings = decoded;
                            tag = ActivityLifecycleTracker.class.getSimpleName();
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
    
    /**
     * With a null registry nothing is registered, and lifecycle events arrive only through direct
     * calls to trackActivity and the other entry points. The timer is created here once and is
     * reused by every handleStop.
     */
    public ActivityLifecycleTracker(final ApplicationRegistry applicationRegistry, final LifecycleHost host, final ConfigCache config) {
        final boolean testMode = ActivityLifecycleTracker.testMode;
        this.listeners = new CopyOnWriteArrayList<ListenerWrapper>();
        this.startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        this.resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        this.phase = ActivityPhase.NONE;
        this.currentActivity = new WeakReference<Activity>(null);
        this.config = config;
        this.host = host;
        this.timer = host.getStore().createTimer(new DelegateTask(this));
        this.state = AppState.INITIAL;
        if (applicationRegistry != null) {
            applicationRegistry.register(new ActivityCallbacks(this));
        }
        if (testMode) {
            ++Counter.count;
        }
    }
    
    @Override
    public void addListener(final ForegroundListener listener) {
        // The replay happens before the listener joins the list, so a listener added mid-session
        // hears the current phase once instead of waiting for the next transition.
        this.notifyInitialState(listener);
        this.listeners.add(new ListenerWrapper(this.config, listener));
    }
    
    // Replays the current lifecycle phase to a newly added listener
    private void notifyInitialState(final ForegroundListener listener) {
        final boolean testMode = ActivityLifecycleTracker.testMode;
        // Returns when no start has been notified yet or the activity was collected; this also
        // suppresses the BACKGROUND replay, even though onBackground takes no activity.
        final Activity activity = this.currentActivity.get();
        if (activity == null) {
            return;
        }
        // With testMode off, each phase sends only its own callback: RESTARTED sends onRestarted,
        // BACKGROUND sends onBackground, STARTED sends onStarted, and NONE sends nothing.
        switch (this.phase) {
            case RESTARTED: {
                listener.onRestarted(activity);
                if (!testMode) {
                    break;
                }
            }
            case BACKGROUND: {
                listener.onBackground();
                if (!testMode) {
                    break;
                }
            }
            case STARTED: {
                listener.onStarted(activity);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    final void onBackground() {
        // The decision is made under the lock and the callbacks run after it is released. A start
        // that set FOREGROUND during the stop delay makes this a no-op.
        boolean enteredBackground = false;
        final boolean testMode = ActivityLifecycleTracker.testMode;
        synchronized (this) {
            if (this.state == AppState.STOPPING) {
                this.state = AppState.BACKGROUND;
                enteredBackground = true;
                if (testMode) {
                    enteredBackground = false;
                }
            }
        }
        if (enteredBackground) {
            this.phase = ActivityPhase.BACKGROUND;
            final Iterator<ListenerWrapper> iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onBackground();
                if (testMode) {
                    break;
                }
            }
        }
    }
    
    synchronized void handleStop(final boolean immediately) {
        // A second stop while STOPPING or BACKGROUND logs strings[0] and returns, so the timer is
        // not fired or rescheduled twice. For example, FOREGROUND with immediately false becomes
        // STOPPING and schedules the timer with 600.
        if (this.state == AppState.STOPPING || this.state == AppState.BACKGROUND) {
            Logger.error(ActivityLifecycleTracker.tag, ActivityLifecycleTracker.strings[0]);
            return;
        }
        this.state = AppState.STOPPING;
        if (immediately) {
            this.timer.fire();
            if (!ActivityLifecycleTracker.testMode) {
                return;
            }
        }
        this.timer.schedule(600L);
    }
    
    void onActivityStarted(final Activity activity) {
        // From FOREGROUND a start only logs a warning. From STOPPING it silently returns to
        // FOREGROUND, because listeners never heard about a background. From BACKGROUND it sends
        // onRestarted, and from INITIAL it sends onStarted.
        final boolean testMode = ActivityLifecycleTracker.testMode;
        boolean notify = false;
        boolean restarted = false;
        synchronized (this) {
            switch (this.state) {
                case FOREGROUND: {
                    Logger.warn(ActivityLifecycleTracker.tag, ActivityLifecycleTracker.strings[1]);
                    if (!testMode) {
                        break;
                    }
                }
                case STOPPING: {
                    this.state = AppState.FOREGROUND;
                    if (!testMode) {
                        break;
                    }
                }
                case BACKGROUND: {
                    this.state = AppState.FOREGROUND;
                    notify = true;
                    restarted = true;
                    if (!testMode) {
                        break;
                    }
                }
                case INITIAL: {
                    this.state = AppState.FOREGROUND;
                    notify = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (notify) {
            // phase and currentActivity are written outside the lock, after the state decision, so
            // a listener added afterwards replays this activity.
            this.phase = (restarted ? ActivityPhase.RESTARTED : ActivityPhase.STARTED);
            this.currentActivity = new WeakReference<Activity>(activity);
            // With testMode off, each listener gets exactly one callback: onRestarted after a
            // background, otherwise onStarted.
            for (final ListenerWrapper listenerWrapper : this.listeners) {
                if (restarted) {
                    listenerWrapper.onRestarted(activity);
                    if (!testMode) {
                        continue;
                    }
                }
                listenerWrapper.onStarted(activity);
                if (!testMode) {
                    continue;
                }
                break;
            }
        }
    }
    
    final boolean isCalledFromStackTrace() {
        final boolean testMode = ActivityLifecycleTracker.testMode;
        // Walks the current thread's frames from the top and returns true at the first frame whose
        // class is strings[3] and method is strings[2]. With testMode set, only the first frame is
        // checked.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int length = stackTrace.length, i = 0; i < length; ++i) {
            final StackTraceElement stackTraceElement = stackTrace[i];
            if (stackTraceElement.getClassName().equals(ActivityLifecycleTracker.strings[3]) && stackTraceElement.getMethodName().equals(ActivityLifecycleTracker.strings[2])) {
                return true;
            }
            if (testMode) {
                break;
            }
        }
        return false;
    }
    
    final void trackActivity(final Activity activity) {
        final boolean empty;
        // The emptiness check and the add share one lock, so only the call that finds the set
        // empty triggers a start. For example, starting A notifies, and starting B while A is
        // present only grows the set.
        synchronized (this) {
            empty = this.startedActivities.isEmpty();
            this.startedActivities.add(activity);
        }
        if (empty) {
            this.onActivityStarted(activity);
        }
    }
    
    private synchronized void markResumed(final Activity activity) {
        // Adding an activity that is already present, or removing one that is absent, leaves the
        // set unchanged.
        this.resumedActivities.add(activity);
    }
    
    final synchronized void markPaused(final Activity activity) {
        this.resumedActivities.remove(activity);
    }

    @Override public void onActivityResumed(final Activity activity) { markResumed(activity); }
    /**
     * STOPPING counts as not paused, so during the stop delay the app still reports itself as
     * active.
     */
    @Override public synchronized boolean isPaused() { return state == AppState.INITIAL || state == AppState.BACKGROUND; }
}
