/*
 * Registers one property key with the handler registry: a View's int id, read through getId and
 * written through setId.
 */
package com.apptimize;

import android.view.View;

/** The core handler: a view's id. */
class CoreHandlers {

    private CoreHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<View, Integer, Integer>("id", View.class, "getId", "setId", int.class));
    }
}
