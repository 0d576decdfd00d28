/*
 * Each method forwards to the SdkCore with this hook's key. syncChecksum reports a new checksum
 * through notifyValueChanged, and publish reports a named call with its checksum and arguments
 * through reportEvent.
 */
package com.apptimize;

import java.util.Map;

/**
 * The hook that {@link MethodBinder} builds: both sides of one synced object. The target calls
 * publish after it ran a bound method, so that the core reports the call (and the resulting
 * checksum) to the other processes, which replay it through {@link #currentValue}.
 */
public class LifecycleHook extends FeatureHandler implements ResumeHook {

    LifecycleHook(SyncTarget target, String key, Map<String, java.lang.reflect.Method> methods, SdkCore core) {
        super(target, key, methods, core);
    }

    @Override
    public void syncChecksum(long checksum) {
        core.notifyValueChanged(key, checksum);
    }

    @Override
    public void publish(String name, long checksum, Object[] args) {
        core.reportEvent(key, name, checksum, args);
    }

    @Override
    public void publishMap(String name, long checksum, Map<String, ?> values) {
        // The map is sent as the single argument of a publish call.
        publish(name, checksum, new Object[] {values});
    }
}
