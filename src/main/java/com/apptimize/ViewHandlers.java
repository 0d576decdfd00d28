/*
 * Registers two view property handlers, opacity and enabled state. Each handler reads and writes
 * through a named getter and setter pair, given the setter's primitive argument type.
 */
package com.apptimize;

import android.view.View;

/** The handlers every view has: its opacity and whether it is enabled. */
class ViewHandlers {

    private ViewHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<View, Float, Double>("alpha", View.class, "getAlpha", "setAlpha", float.class));
        registry.register(new PropertyKey<View, Boolean, Boolean>("enabled", View.class, "isEnabled", "setEnabled", boolean.class));
    }
}
