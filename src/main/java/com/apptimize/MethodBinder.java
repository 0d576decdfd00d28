/*
 * Collects name-to-Method bindings in insertion order. build() then turns them into a
 * LifecycleHook and registers it with the core.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Binds a synced object's methods by name, then registers the resulting hook with the core under
 * the object's feature key (its class name and the bound names), so that calls that other processes
 * report reach the bound methods.
 */
public class MethodBinder {

    private final SyncTarget target;
    private final Map<String, Method> methods = new LinkedHashMap<String, Method>();

    public MethodBinder(SyncTarget target) {
        this.target = target;
    }

    public MethodBinder bind(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    public LifecycleHook build(SdkCore core) {
        // Joins the target's class name with each bound name in binding order. For example, class
        // x.Foo bound with a, then b, gives x.Foo:a:b; the same names bound in another order give
        // a different key.
        final StringBuilder key = new StringBuilder(target.getClass().getName());
        for (String name : methods.keySet()) {
            key.append(':').append(name);
        }
        // The hook gets its own copy of the map, so later bind() calls on this builder do not
        // change it.
        final LifecycleHook hook = new LifecycleHook(target, key.toString(), new LinkedHashMap<String, Method>(methods), core);
        core.registerHandler(hook.getKey(), hook);
        return hook;
    }

    public LifecycleHook bind(SdkCore core) {
        return build(core);
    }
}
