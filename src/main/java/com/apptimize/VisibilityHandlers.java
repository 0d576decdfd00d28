/*
 * Registers one handler that reads and writes a view's visibility through its getter and setter,
 * with an int argument.
 */
package com.apptimize;

import android.view.View;

/** The handler of a view's visibility. */
class VisibilityHandlers {

    private VisibilityHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<View, Integer, Integer>("visibility", View.class, "getVisibility", "setVisibility", int.class));
    }
}
