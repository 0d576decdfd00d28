/*
 * Installs method hooks on Android view classes and holds the state those hooks share. The
 * constructor takes the dispatcher from settings, checks that a required class loads, then hooks a
 * fixed set of view group classes through the app class loader. watchView later hooks individual
 * view classes on demand. ViewMethodHook and ViewGroupMethodHook both receive this tracker, whose
 * id map, listener list and dispatcher are package-visible.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewTracker {

    static final String TAG = ViewTracker.class.getSimpleName();
    /**
     * Weak keys let an entry disappear once its view is no longer strongly reachable; lookups use
     * equals, not identity.
     */
    final Map<Object, Integer> viewIds = new WeakHashMap<>();
    /**
     * Copy-on-write, so a listener can be added while another thread iterates, without
     * ConcurrentModificationException.
     */
    final List<ViewTrackerListener> listeners = new CopyOnWriteArrayList<>();
    UiThreadDispatcher dispatcher;
    SdkSettings settings;
    private boolean reported = false;
    private boolean attached = false;

    // Masked string table, unmasked when the class loads.
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    public ViewTracker(SdkSettings settings, ClassLoader classLoader, LifecycleHost lifecycleHost) {
        this.settings = settings;
        this.dispatcher = settings.getDispatcher();
        // Runs before hooking; a missing class is reported as CLASS_NOT_FOUND but does not stop
        // construction.
        checkClassPresent(lifecycleHost);
        hookViewClasses(classLoader);
    }

    public static boolean isWatchable(View view) {
        return ReflectionUtils.isInstanceOf(view, strings[10]);
    }

    private static void checkClassPresent(LifecycleHost lifecycleHost) {
        try {
            Class.forName(strings[2]);
            Logger.info(TAG, strings[1]);
        } catch (ClassNotFoundException e) {
            lifecycleHost.getErrorReporter().report(EventType.CLASS_NOT_FOUND);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public synchronized void watchView(View view) {
        // Hooks methods on the view's runtime class rather than a fixed type; views that fail the
        // instance check are ignored.
        if (ViewTracker.isWatchable(view)) {
            final Class<? extends View> viewClass = view.getClass();
            DebugFlags.addListenerToMethods(viewClass, strings[0], new ViewMethodHook(this));
        }
    }

    private void hookViewClasses(ClassLoader appLoader) {
        boolean breakLoops = SdkSettings.breakLoops;
        // The attached flag makes hooking run at most once per tracker.
        if (attached) {
            return;
        }

        attached = true;

        final String[] newWorldClasses = new String[]{
                strings[3],
                strings[4],
                strings[5],
                strings[6],
        };

        for (String name : newWorldClasses) {
            try {
                // A class missing from the app loader is skipped without logging, so only the
                // classes that load get hooked.
                hookViewGroup(appLoader.loadClass(name));
            } catch (ClassNotFoundException ignore) {
                // ignore
            }
            if (breakLoops) {
                break;
            }
        }
    }

    private void hookViewGroup(Class<?> type) {
        try {
            // Looks up the method that takes a ViewGroup and an int on the given class, and passes
            // it with a new ViewGroupMethodHook to the registration helper.
            DebugFlags.registerListenerIfMissing(ReflectionUtils.findMethod(type, strings[9],
                    ViewGroup.class, int.class), new ViewGroupMethodHook(this));
        } catch (NoSuchMethodException e) {
            // The error is logged once per tracker, while each failing class still logs its own
            // warning with the exception.
            reportOnce();
            Logger.warn(TAG, strings[8], e);
        }
    }

    public void addListener(ViewTrackerListener listener) {
        listeners.add(listener);
    }

    public Integer getViewId(Object view) {
        return viewIds.get(view);
    }

    private void reportOnce() {
        if (reported) {
            return;
        }
        Logger.error(TAG, strings[7]);
        reported = true;
    }
}
