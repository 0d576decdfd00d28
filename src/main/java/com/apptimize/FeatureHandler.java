/*
 * Replays on a shared target the calls another process made, and reports the target's checksum.
 * currentValue invokes the bound method by reflection and then computes the checksum.
 * notifyChanged pushes the current checksum to the other processes through the core. The method
 * map is fixed at construction.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * The core's side of a synced hook: the core keeps one per feature key (registerHandler) and,
 * when another process reports a call of a bound method, replays it here and compares checksums.
 */
public class FeatureHandler {
    static final String TAG = FeatureHandler.class.getSimpleName();

    final SyncTarget target;
    final String key;
    final Map<String, Method> methods;
    final SdkCore core;

    FeatureHandler(SyncTarget target, String key, Map<String, Method> methods, SdkCore core) {
        this.target = target;
        this.key = key;
        // unmodifiableMap wraps the map without copying it, so a later change to the caller's map
        // shows through.
        this.methods = Collections.unmodifiableMap(methods);
        this.core = core;
    }

    public String getKey() {
        return key;
    }

    /**
     * Calls the method bound under name with args on the target (another process made that call)
     * and returns the target's checksum afterwards. A name that is not bound only reads the checksum.
     */
    public long currentValue(String name, Object[] args) {
        final Method method = name == null ? null : methods.get(name);
        if (method != null) {
            try {
                // Lets the bound method be called even when it is not public.
                method.setAccessible(true);
                // Null args become an empty array, so a method with no arguments can be replayed
                // without sending an array.
                method.invoke(target, args == null ? new Object[0] : args);
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                // Failures are logged with key:name and not thrown again, so the caller still gets
                // a checksum.
                Logger.error(TAG, key + ":" + name, ex);
            } catch (InvocationTargetException ex) {
                // Logs the method's own exception instead of the reflective wrapper.
                Logger.error(TAG, key + ":" + name, ex.getCause());
            }
        } else if (name != null) {
            // A name with no bound method only logs a warning, while a null name is the plain
            // checksum read that handleUpdate uses.
            Logger.warn(TAG, key + ":" + name);
        }
        return target.computeChecksum();
    }

    /** The object that tells the other processes that this feature's value changed. */
    public FeatureHandler getNotifier() {
        // Returns this handler itself; notifyChanged is the call the notifier offers.
        return this;
    }

    /** Sends the target's current checksum under this feature's key to the other processes. */
    public void notifyChanged() {
        core.notifyValueChanged(key, target.computeChecksum());
    }
}
